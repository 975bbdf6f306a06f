/*
 * A pass-through receiver that validators build on: it holds a ValidationContext shared with other
 * filters and turns each validation failure into a located, counted report. Error count, first
 * failure, error code and invalidity handler all live in that context, so filters sharing one
 * context also share the error tally. setValidationContext must be called before the
 * constraint-checker and attribute-inheritor accessors, because they delegate to the context.
 * Failures go through reportValidationError as they occur, and reportIfInvalid later raises one
 * summary exception.
 */
package com.welromex.ee.validate;

import net.sf.saxon.event.PathMaintainer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeLocation;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

public class ValidatingFilter extends ProxyReceiver {

    private ValidationContext validationContext;
    boolean locallyInvalid = false;


    /**
     * Create a ValidatingFilter
     *
     * @param next the next receiver in the output pipeline
     */

    ValidatingFilter(Receiver next) {
        super(next);
    }

    /**
     * Get the validation context for this validator
     *
     * @return the validation context
     */
    public ValidationContext getValidationContext() {
        return validationContext;
    }

    public void setValidationContext(ValidationContext validationContext) {
        this.validationContext = validationContext;
    }

    /**
     * Set the constraint checker to be used by this validator
     *
     */
    public void setConstraintChecker(ConstraintChecker cc) {
        // Delegates to the context, so this fails if setValidationContext has not yet been called.
        validationContext.setConstraintChecker(cc);
    }

    protected ConstraintChecker getConstraintChecker() {
        return validationContext.getConstraintChecker();
    }

    /**
     * Set where to get attributeInheritor for when validating elements/attrs
     *
     */
    public void setStartTagBuffer(AttributeInheritor startTag) {
        validationContext.setAttributeInheritor(startTag);
    }

    public AttributeInheritor getAttributeInheritor() {
        return validationContext.getAttributeInheritor();
    }

    @Override
    public boolean usesTypeAnnotations() {
        // Returning false tells upstream components that this filter makes no use of type
        // annotations on the events it receives.
        return false;
    }

    @Override
    public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        // Every item is broken into separate events, so validation sees each start and end tag
        // rather than a whole node at once.
        decompose(item, locationId, copyNamespaces);
    }

    protected void reportValidationError(ValidationFailure err, boolean continuing, Location loc)
            throws XPathException {
        // The flag is set only after the handler has run, so a failure passed in again is neither
        // shown nor counted a second time.
        if (err.hasBeenReported()) {
            // this error has already been reported once
            return;
        }
        PipelineConfiguration pipe = getPipelineConfiguration();

        // An unknown location falls back to where validation was requested.
        if (Loc.isUnknown(loc)) {
            err.setSourceLocator(validationContext.getInitiatingLocation());
        } else {
            err.setSourceLocator(loc);
        }
        // An error code already on the failure takes precedence over the context's default.
        if (err.getErrorCodeQName() == null) {
            err.setErrorCode(validationContext.getErrorCode());
        }
        // With a PathMaintainer the failure gets a structured path, extended by the attribute name
        // for attribute locations; without one, only attribute failures get a text prefix such as
        // "At item/@price: ".
        PathMaintainer pathMaintainer = (PathMaintainer) pipe.getComponent(PathMaintainer.class.getName());
        if (pathMaintainer != null) {
            AbsolutePath path = pathMaintainer.getAbsolutePath();
            if (loc instanceof AttributeLocation) {
                NodeName attName = new FingerprintedQName(((AttributeLocation) loc).getAttributeName(), getNamePool());
                path.appendAttributeName(attName);
            }
            err.setPath(path);
        } else if (loc instanceof AttributeLocation) {
            String attLoc = "@" + ((AttributeLocation) loc).getAttributeName().getDisplayName();
            final StructuredQName elName = ((AttributeLocation) loc).getElementName();
            if (elName != null) {
                attLoc = elName.getDisplayName() + "/" + attLoc;
            }
            String message = "At " + attLoc + ": " + err.getMessage();
            err.setMessage(message);
        }
        // if any context information is available then add this to the failure object
        XPathContext c = pipe.getXPathContext();
        // Walks up the caller chain and records the path of the first context item that is a node.
        while (c != null) {
            Item ci = c.getContextItem();
            if (ci instanceof NodeInfo) {
                err.setContextPath(Navigator.getAbsolutePath((NodeInfo) ci));
                break;
            }
            c = c.getCaller();
        }

        InvalidityHandler handler = validationContext.getInvalidityHandler();
        // Without a configured handler, failures go to the pipeline's error reporter.
        if (handler == null) {
            handler = new InvalidityHandlerWrappingErrorReporter(pipe.getErrorReporter());
        }
        handler.reportInvalidity(err);

        err.setHasBeenReported(true);

        // if the assertion tree has been constructed, then all ancestor nodes
        // need to be marked as untyped
        AssertionTreeBuilder atb = validationContext.getAssertionTreeBuilder();
        // An invalid descendant means no ancestor in the assertion tree can keep its type
        // annotation.
        if (atb != null) {
            atb.markAncestorNodesUntyped();
        }

        // The handler has already seen this failure when the limit is hit; with a limit of 1, the
        // first error both is reported and ends validation.
        if (validationContext.incrementErrorCount(err)) {
            throw new XPathException("Validation terminated - too many errors");
        }
        // The comment is written into the output only when validation carries on after this error.
        if (continuing && pipe.getParseOptions().isAddCommentsAfterValidationErrors()) {
            comment("\nVALIDATION ERROR: " + err.getMessage() + '\n', loc, ReceiverOption.NONE);
        }
    }

    /**
     * Generate the validation exception to be thrown
     *
     * @throws net.sf.saxon.type.ValidationException
     *          if errors have been reported and recovery is not in force
     */
    protected void reportIfInvalid() throws ValidationException {
        // Nothing is thrown when no errors were counted or when recovery from validation errors is
        // enabled.
        if (validationContext != null && validationContext.getErrorCount() > 0
                && !getPipelineConfiguration().isRecoverFromValidationErrors()) {
            String message;
            if (validationContext.getErrorCount() == 1) {
                message = "One validation error was reported: ";
            } else {
                // Counts above one are spelled out in words before the first failure's message is
                // appended.
                message = new Numberer_en().
                        toWords(validationContext.getErrorCount()) + " validation errors were reported. First error: ";
            }
            message += validationContext.getFirstFailure().getMessage();
            ValidationFailure err = new ValidationFailure(message);
            String firstErrorCode = validationContext.getFirstFailure().getErrorCode();
            // The summary code comes from the first failure unless that code starts with "FO",
            // then from the context's code, then from a language default: XTTE1510 for XSLT,
            // otherwise XQDY0027.
            if (firstErrorCode != null && ! firstErrorCode.startsWith("FO")) {
                err.setErrorCode(firstErrorCode);
            } else if (validationContext.getErrorCode() != null) {
                err.setErrorCode(validationContext.getErrorCode());
            } else {
                err.setErrorCode(getPipelineConfiguration().isXSLT() ? "XTTE1510" : "XQDY0027");
            }
            ValidationException ve = err.makeException();
            // Attaches whatever the handler's endReporting returns; with no handler this is null.
            ve.setErrorObject(validationContext.getValidationErrorObject());
            throw ve;
        }
    }


}
