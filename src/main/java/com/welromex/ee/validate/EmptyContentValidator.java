/*
 * Validates an element whose complex type permits no child elements. Each child start is reported
 * as an error and then handed to the superclass typed as xs:anyType, and getChildValidator
 * supplies an AnyTypeValidator for that child's content. Character data is an error unless the
 * type is mixed. Mixed text is forwarded, and when the declaration has a fixed or default value it
 * is also collected in a buffer. At endElement the buffer decides whether a default or fixed value
 * is emitted or the fixed value is compared, before the superclass finishes the element.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserComplexType;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;

/**
 * A EmptyContentValidator is a filter on the Receiver pipeline that checks that an element has
 * empty content.
 */

public class EmptyContentValidator extends AttributeValidator {

    /**
     * True only for mixed types; text is then accepted even though child elements are not.
     */
    private boolean allowTextNodes;
    /**
     * Null until a child element start has been seen; endElement uses it for the
     * nilled-with-fixed-value error.
     */
    private Location locationId;

    /*@Nullable*/ private FastStringBuffer buffer;

    private SchemaType schemaType;

    /**
     * Create an EmptyContentValidator
     *
     * @param type     complex type whose content is required to be empty
     * @param next     the next receiver in the output pipeline
     */

    public EmptyContentValidator(UserComplexType type, Receiver next) throws MissingComponentException {
        super(next);
        schemaType = type;
        // The superclass checks attributes against this combined group, so attribute validation
        // still applies to an element with empty content.
        setAttributeGroup(type.getCombinedAttributeGroup());
        allowTextNodes = type.isMixedContent();
        setAnnotation(type);
    }

    @Override
    public SchemaType getSchemaType() {
        return schemaType;
    }

    @Override
    public ContentValidator getChildValidator() {
        // A new validator on each call: the child was already reported invalid, so its own content
        // is only checked as xs:anyType.
        return new AnyTypeValidator(getNextReceiver());
    }

    /**
     * Notify the start of a child element. This triggers an error.
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type,
                             AttributeMap attributes, NamespaceMap namespaces, Location location, int properties)
            throws XPathException {

        // Saved so that endElement can still refer to this position after the event has returned.
        this.locationId = location.saveLocation();
        String message =
                "Invalid child element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) + ", " +
                        getContainingElementName() + " has an empty content model";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-complex-type", "2.1");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, true, location);
        // Text seen before a child is dropped from the fixed/default check; for "ab<c/>d" only "d"
        // is left in the buffer.
        buffer = null;
        super.startElement(elemName, AnyType.getInstance(), attributes, namespaces, location, properties);
    }

    /**
     * Notify a text node. Checked against the content model
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        // The nil check runs first, so text in a nilled element that is not mixed produces both
        // the nil error and the empty-content error.
        checkNoCharactersWhenNil(locationId);
        if (allowTextNodes) {
            // collect the text only when it must later be checked against a fixed or default value
            final ElementDecl decl = getElementDeclaration();
            // Text is buffered only when endElement will need it, so mixed elements without fixed
            // or default values cost no copying.
            if (decl != null && (decl.getFixedValue() != null || decl.getDefaultValueLexicalForm() != null)) {
                if (buffer == null) {
                    buffer = new FastStringBuffer(chars.length());
                }
                buffer.cat(chars);
            }
        } else {
            String message = "Character data is not allowed: " + getContainingElementName() + " has an empty content model";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, locationId);
        }
        // The text is forwarded after the checks whether or not an error was reported.
        nextReceiver.characters(chars, locationId, properties);

    }

    /**
     * Check that the end of this element is reached correctly, supplying or checking any default or fixed value.
     */
    @Override
    public void endElement() throws XPathException {
        if (isNilled()) {
            // a nilled element must not have a fixed value
            ElementDecl decl = getElementDeclaration();
            if (decl != null && decl.getFixedValue() != null) {
                String message = "An element with xsi:nil='true' must not have a fixed value";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, locationId);
            }

        }
        // Nilled elements get no default or fixed value supplied, since they must stay empty.
        if (allowTextNodes && !isNilled()) {
            ElementDecl decl = getElementDeclaration();
            if (decl != null) {
                String /*@Nullable*/ defaultValue = decl.getDefaultValueLexicalForm();
                CharSequence fixedValue = decl.getFixedValueLexicalForm();
                // The default takes priority when no text was collected; emitting it through
                // characters also appends it to the buffer and forwards it downstream.
                if (defaultValue != null && (buffer == null || buffer.isEmpty())) {
                    characters(defaultValue, Loc.NONE, ReceiverOption.NONE);
                } else if (fixedValue != null) {
                    // Missing content is filled with the fixed value rather than reported.
                    if (buffer == null || buffer.isEmpty()) {
                        characters(fixedValue, Loc.NONE, ReceiverOption.NONE);
                    } else {
                        // Non-empty collected text must equal the fixed value's lexical form as
                        // text; the mismatch error points at the element's start location.
                        if (!buffer.toString().equals(fixedValue)) {
                            String message = "The content " + Err.wrap(buffer, Err.VALUE) +
                                    " of " + getContainingElementName() + " does not match the fixed value " + Err.wrap(fixedValue, Err.VALUE);
                            ValidationFailure ve = new ValidationFailure(message);
                            ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                            ve.setSchemaType(getSchemaType());
                            reportValidationError(ve, true, getContainingElementLocationId());
                        }
                    }
                }
            }
        }
        // Called last so that any supplied default or fixed text is emitted before the element is
        // closed.
        super.endElement();
    }

}
