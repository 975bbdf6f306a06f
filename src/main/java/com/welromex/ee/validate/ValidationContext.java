package com.welromex.ee.validate;

import net.sf.saxon.Controller;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.EmptySequence;

/**
 * Context for performing validation. Acts as a container for parameters to the validation.
 */
public class ValidationContext extends ConversionRules {

    private ValidationParams validationParams;
    private Controller controller;
    private InvalidityHandler invalidityHandler;
    private SchemaType xsiType;
    private AttributeInheritor attributeInheritor;
    private ConstraintChecker constraintChecker;
    private String errorCode;
    private int errorCount = 0;
    private int errorLimit = Integer.MAX_VALUE;
    private Location initiatingLocation;
    private ValidationFailure firstFailure = null;
    private AssertionTreeBuilder assertionTreeBuilder = null;

    /**
     * Create a validation context, copying the supplied conversion rules.
     *
     * @param conversionRules the rules to copy.
     */
    public ValidationContext(ConversionRules conversionRules) {
        // The conversion rules are copied into this object once, so later changes to the source
        // rules are not seen here.
        conversionRules.copyTo(this);
    }

    /**
     * Get the controller for the transformation, if known.
     *
     * @return the controller, or null if not known.
     */

    public Controller getController() {
        return controller;
    }

    /**
     * Set the controller for the transformation
     *
     * @param controller the XSLT or XQuery controller
     */

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Get an <code>InvalidityHandler</code> to perform invalidity reporting
     *
     * @return An <code>InvalidityHandler</code>, or null if none has been set.
     */

    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    /**
     * Set an <code>InvalidityHandler</code> to perform invalidity reporting
     *
     * @param handler The <code>InvalidityHandler</code> to be used
     */

    public void setInvalidityHandler(InvalidityHandler handler) {
        invalidityHandler = handler;
    }

    /**
     * Get the assertion tree builder
     *
     * @return the assertion tree builder
     */

    public AssertionTreeBuilder getAssertionTreeBuilder() {
        return assertionTreeBuilder;
    }

    /**
     * Set the assertion tree builder
     *
     * @param builder the assertion tree builder
     */

    public void setAssertionTreeBuilder(AssertionTreeBuilder builder) {
        this.assertionTreeBuilder = builder;
    }

    /**
     * Method to announce to a <code>InvalidityHandler</code> that validation is beginning.
     *
     * @param systemId The SystemId of the document being validated, if known. Otherwise empty string.
     */
    public void startValidation(String systemId) {

        InvalidityHandler h = this.invalidityHandler;
        if (h != null) {
            try {
                h.startReporting(systemId);
            } catch (XPathException ex) {
                // behave as if no invalidity handler defined
                this.invalidityHandler = null;
            }
        }
    }

    /**
     * Method to return any results from the dynamic error/validation report function
     */

    public Sequence getValidationErrorObject() {
        // Returns null when there is no handler, but an empty sequence when the handler's
        // endReporting throws, so callers can tell the two apart.
        InvalidityHandler h = this.invalidityHandler;
        if (h != null) {
            try {
                return h.endReporting();
            } catch (XPathException ex) {
                return EmptySequence.getInstance();
            }
        } else {
            return null;
        }
    }

    /**
     * Set the validation parameters.
     *
     * @param params the validation parameters to be used.
     */
    public void setValidationParams(ValidationParams params) {
        this.validationParams = params;
    }

    /**
     * Get the validation parameters to be used.
     *
     * @return the validation parameters, or null if none have been set.
     */
    public ValidationParams getValidationParams() {
        return validationParams;
    }

    /**
     * Ask whether any explicit validation parameters have been provided
     *
     * @return true if validation parameters have been provided.
     */
    public boolean hasValidationParams() {
        return this.validationParams != null && !validationParams.isEmpty();
    }

    public void setConstraintChecker(ConstraintChecker cc) {
        constraintChecker = cc;
    }

    protected ConstraintChecker getConstraintChecker() {
        return constraintChecker;
    }

    public void setAttributeInheritor(AttributeInheritor inheritor) {
        this.attributeInheritor = inheritor;
    }

    public AttributeInheritor getAttributeInheritor() {
        return attributeInheritor;
    }

    public void setXSIType(SchemaType type) {
        this.xsiType = type;
    }

    public SchemaType getXSIType() {
        return xsiType;
    }

    public void setErrorCode(String code) {
        errorCode = code;
    }

    protected String getErrorCode() {
        return errorCode;
    }

    public void setErrorLimit(int limit) {
        errorLimit = limit;
    }

    /**
     * Returns true once the count reaches the limit. For example, with a limit of 1 the first
     * error stops validation. The first failure is kept for the summary message.
     */
    public boolean incrementErrorCount(ValidationFailure failure) {
        if (firstFailure == null) {
            firstFailure = failure;
        }
        // With the default limit of Integer.MAX_VALUE this only becomes true after that many
        // errors.
        return (++errorCount) >= errorLimit;
    }

    public ValidationFailure getFirstFailure(){
        return this.firstFailure;
    }
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Method to control the location to be reported in the error, if no more specific location
     * can be determined
     *
     * @param initiatingLocation the location given by the object that requested the validation
     */

    public void setInitiatingLocation(Location initiatingLocation) {
        this.initiatingLocation = initiatingLocation;
    }

    public Location getInitiatingLocation() {
        return initiatingLocation;
    }

}
