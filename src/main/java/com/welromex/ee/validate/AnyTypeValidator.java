package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * AnyTypeValidator is an element validator used for elements whose declared
 * type is xs:anyType. It also checks any fixed or default value from the element declaration.
 */

public class AnyTypeValidator extends LaxValidator {

    String fixedValue = null;
    String defaultValue = null;
    boolean foundChildren = false;
    FastStringBuffer buffer;

    public AnyTypeValidator(Receiver next) {
        super(next);
    }

    /**
     * Construct an AnyTypeValidator to validate the content of an element whose declaration
     * may specify a fixed or default value
     *
     * @param elementDecl the element declaration, or null if there is none
     * @param next        the next receiver in the pipeline
     */

    public AnyTypeValidator(ElementDecl elementDecl, Receiver next) {
        super(next);
        if (elementDecl != null) {
            AtomicSequence fixed = elementDecl.getFixedValue();
            if (fixed != null) {
                fixedValue = ((AtomicValue)fixed).getStringValue();
            }
            defaultValue = elementDecl.getDefaultValueLexicalForm();
        }
    }

    /**
     * startElement is called at the start of a child element. A child element is an error
     * when the containing element has a fixed value.
     *
     * @param nameCode   Identifies the name of the element being output
     * @param locationId the location of the element
     * @param properties properties of the element node
     * @throws net.sf.saxon.trans.XPathException if validation fails
     */

    public void startElement(NodeName nameCode, SchemaType type, AttributeMap attributes,
            NamespaceMap namespaces, Location locationId, int properties)
            throws XPathException {

        if (locallyInvalid) {
            // Once this element is locally invalid, its descendants are passed on unvalidated and
            // annotated as anyType.
            childValidator = new SkipValidator(nextReceiver);
            nextReceiver.startElement(nameCode, AnyType.getInstance(), attributes, namespaces, locationId, properties);
            return;
        }
        // An error is reported, but processing continues and the child is still passed downstream.
        if (fixedValue != null) {
            String message = "Element " + Err.wrap(nameCode.getDisplayName(), Err.ELEMENT) +
                    " cannot appear here, because the containing " + getContainingElementName() +
                    " element has fixed content";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, locationId);
        }
        foundChildren = true;
        super.startElement(nameCode, type, attributes, namespaces, locationId, properties);
    }

    /**
     * Report character data.
     */

    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        // Text is kept only when there is a fixed or default value to compare with or substitute.
        if (fixedValue != null || defaultValue != null) {
            if (buffer == null) {
                buffer = new FastStringBuffer(chars.length());
            }
            buffer.cat(chars);
        }
        super.characters(chars, locationId, properties);
    }

    /**
     * End of element
     */

    public void endElement() throws XPathException {

        if (fixedValue != null) {
            if (buffer == null || buffer.isEmpty()) {
                // Empty content takes the fixed value, which is sent downstream as though it were
                // in the input.
                characters(fixedValue, Loc.NONE, ReceiverOption.NONE);
            } else if (!buffer.toString().equals(fixedValue)) {
                String message = "The content of " + getContainingElementName() +
                        " differs from the fixed value defined in the schema. Fixed value is " +
                        Err.wrap(fixedValue, Err.VALUE) + ", actual value is " + Err.wrap(buffer, Err.VALUE);
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }
        // The default value is used only when there are no child elements and no text.
        if (defaultValue != null && !foundChildren && (buffer == null || buffer.isEmpty())) {
            characters(defaultValue, Loc.NONE, ReceiverOption.NONE);
        }
        super.endElement();
    }

}
