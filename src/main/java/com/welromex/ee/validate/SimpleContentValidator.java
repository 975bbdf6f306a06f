package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.ValueConstraint;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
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
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

/**
 * This class handles the delivery (and validation) of character content by elements
 * with simple content: that is, (a) elements of a complex type with simple content,
 * and (b) elements of a simple type.
 */

public class SimpleContentValidator extends AttributeValidator {

    private SchemaType schemaType;
    private SimpleType simpleType;
    // To hold a fixed value to be checked against the content
    private ValueConstraint fixedValue = null;
    private CharSequence fixedValueLexicalForm = null;
    /**
     * Computed once so that each element's content is compared in the value space, not by its
     * lexical form.
     */
    private Comparable fixedValueComparable = null;
    // To hold a default value to be used if the element is empty
    private ValueConstraint defaultValue = null;
    // Flag indicating whether a default or fixed value needs to be validated against the type, if this is
    // different from the element's declared type
    private boolean needToValidateConstraint = false;
    /**
     * Collects text across calls to characters(), since content may arrive in several pieces.
     */
    private FastStringBuffer buffer = new FastStringBuffer(FastStringBuffer.C64);

    public SimpleContentValidator(ElementDecl declaration, SchemaType type, Receiver next) throws MissingComponentException {
        super(next);
        setSchemaType(type);
        if (declaration != null) {
            this.defaultValue = declaration.getDefaultValueConstraint();
            this.fixedValue = declaration.getFixedValueConstraint();
            if (fixedValue != null) {
                fixedValueLexicalForm = fixedValue.getLexicalForm();
                fixedValueComparable = fixedValue.getComparisonKey();
            }
            // Nillability comes only from the declaration; without a declaration it keeps the
            // superclass setting.
            setNillability(declaration.isNillable() ? ContentValidator.Nillability.ALLOWED : ContentValidator.Nillability.DISALLOWED);
            // a default or fixed value must be revalidated if the actual type differs from the declared type
            this.needToValidateConstraint = (type != declaration.getType());
        } else {
            // This is also already set by setSchemaType, which is called earlier in the
            // constructor.
            this.needToValidateConstraint = false;
        }
    }

    /**
     * Return the simple type or complex type which has been chosen for this element
     *
     * @return the schema type
     */
    @Override
    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Set the type to be used for schema-based validation
     *
     * @param type the schema type
     * @throws net.sf.saxon.type.MissingComponentException if any component of the type definition cannot be found
     */

    public void setSchemaType(SchemaType type) throws MissingComponentException {
        this.schemaType = type;
        if (type.isSimpleType()) {
            this.simpleType = (SimpleType) type;
        } else {
            // A non-simple type is assumed to be a user complex type with simple content; any
            // other complex type would fail this cast.
            UserComplexType ctype = (UserComplexType) type;
            this.simpleType = ctype.getSimpleContentType();
            // Set up the attribute group
            setAttributeGroup(ctype.getCombinedAttributeGroup());
        }
        setAnnotation(this.schemaType);
        // Set every time the type is set; the constructor then recomputes it from the declaration.
        needToValidateConstraint = true;
    }

    /**
     * A child element is not allowed in simple content: report an error, then
     * process the child element against xs:anyType
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties)
            throws XPathException {
        String message = "Invalid child element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                ", " + getContainingElementName() + " must have simple content";
        ValidationFailure err = new ValidationFailure(message);
        err.setConstraintReference(1, "cvc-type", "3.1.2");
        err.setSchemaType(schemaType);
        // Reported before the child is passed on, so the error names the element with simple
        // content.
        reportValidationError(err, true, location);
        // fall through to do validation against an Any type
        super.startElement(elemName, AnyType.getInstance(), attributes, namespaces, location, properties);
    }

    /**
     * Get the validator to be used for the content of the element
     * May be overridden in a subclass
     */

    @Override
    protected ContentValidator getChildValidator() {
        return new AnyTypeValidator(getNextReceiver());
    }

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        // Must run before the text is stored, so text in a nilled element is reported here.
        checkNoCharactersWhenNil(locationId);
        // Accumulate all the characters
        buffer.cat(chars);
        if (getNillability() == ContentValidator.Nillability.ALLOWED) {
            // mark the text as belonging to a nillable element
            properties |= 0x200;
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
     * End of element
     *
     * @throws XPathException
     *          if the content is found to be invalid and the error is fatal
     */

    @Override
    public void endElement() throws XPathException {
        // now check that the actual content is valid against the simple type. This is done all at once,
        // because the characters() method may have been called multiple times.

        if (isNilled()) {
            // Each nil error returns early, so no default or fixed value is applied to a nilled
            // element.
            if (!buffer.isEmpty()) {
                String message = "The " + getContainingElementName() + " has xsi:nil='true' so it cannot have character content";
                ValidationFailure err = new ValidationFailure(message);
                err.setSchemaType(schemaType);
                err.setConstraintReference(1, "cvc-elt", "3.2.1");
                reportValidationError(err, true, getContainingElementLocationId());
                super.endElement();
                return;
            }
            if (fixedValue != null) {
                String message = "The " + getContainingElementName() + " has a fixed value so it must not be nil";
                ValidationFailure err = new ValidationFailure(message);
                err.setConstraintReference(1, "cvc-elt", "3.2.2");
                err.setSchemaType(schemaType);
                reportValidationError(err, true, getContainingElementLocationId());
                super.endElement();
                return;
            }

        } else if (defaultValue != null && buffer.isEmpty()) {
            // A default value is revalidated only when the actual type differs from the declared
            // one, for example when it is set by xsi:type.
            if (needToValidateConstraint) {
                ConversionRules rules = getConfiguration().getConversionRules();
                ValidationFailure err =
                        simpleType.validateContent(defaultValue.getLexicalForm(), getNamespaceResolver(), rules);
                if (err != null) {
                    String message = "The default value " + Err.wrap(defaultValue.getLexicalForm(), Err.VALUE)
                            + " for " + getContainingElementName() + " does not match the type " + simpleType.getDescription() +
                            ": " + err.getMessage();
                    // The message is replaced on the failure returned by the type, keeping its
                    // details.
                    err.setMessage(message);
                    err.setSchemaType(simpleType);
                    err.setConstraintReference(2, "cvc-datatype-valid", "1");
                    reportValidationError(err, true, getContainingElementLocationId());
                    super.endElement();
                    return;
                }
            }
            // Add the default value as character data
            characters(defaultValue.getLexicalForm(), Loc.NONE, 8);

        } else if (fixedValue != null) {
            if (buffer.isEmpty()) {
                // supply the fixed value as the element content
                if (needToValidateConstraint) {
                    ConversionRules rules = getConfiguration().getConversionRules();
                    ValidationFailure err = simpleType.validateContent(fixedValueLexicalForm, getNamespaceResolver(), rules);
                    if (err != null) {
                        String message = "The fixed value " + Err.wrap(fixedValueLexicalForm, Err.VALUE)
                                + " for " + getContainingElementName() + " does not match the type " + simpleType.getDescription() +
                                ": " + err.getMessage();
                        ValidationFailure verr = new ValidationFailure(message);
                        verr.setSchemaType(simpleType);
                        verr.setConstraintReference(2, "cvc-datatype-valid", "1");
                        reportValidationError(verr, true, getContainingElementLocationId());
                        super.endElement();
                        return;
                    }
                }
                // The fixed value is supplied as the content, the same way a default is.
                characters(fixedValueLexicalForm, Loc.NONE, 8);
            } else {
                // validate the actual content against the fixed value
                ValidationFailure cerr =
                        simpleType.validateContent(buffer, getNamespaceResolver(), getConfiguration().getConversionRules());
                if (cerr != null) {
                    String cmessage = "The content " + Err.wrap(buffer, Err.VALUE) + " of " + getContainingElementName() +
                            " does not match the required simple type. " + cerr.getMessage();
                    ValidationFailure verr = new ValidationFailure(cmessage);
                    verr.setSchemaType(simpleType);
                    verr.setConstraintReference(2, "cvc-datatype-valid", "1");
                    reportValidationError(verr, true, getContainingElementLocationId());
                    super.endElement();
                    return;
                }
                AtomicSequence actual =
                        simpleType.getTypedValue(buffer, getNamespaceResolver(), getConfiguration().getConversionRules());
                // Comparison is in the value space: for a decimal type, content "1.0" equals a
                // fixed value of "1".
                if (!actual.getSchemaComparable().equals(fixedValueComparable)) {
                    String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " + getContainingElementName() +
                            " does not match the fixed value " + Err.wrap(fixedValueLexicalForm, Err.VALUE);
                    ValidationFailure err = new ValidationFailure(message);
                    err.setSchemaType(simpleType);
                    err.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    reportValidationError(err, true, getContainingElementLocationId());
                }
            }

        } else {
            // No requirement other than to validate the content against the type
            ConversionRules rules = getValidationContext();
            ValidationFailure err = simpleType.validateContent(buffer, getNamespaceResolver(), rules);
            if (err != null) {
                String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " + getContainingElementName() +
                        " does not match the required simple type. " + err.getMessage();
                ValidationFailure verr = new ValidationFailure(message);
                verr.setSchemaType(simpleType);
                verr.setConstraintReference(2, "cvc-datatype-valid", "1");
                reportValidationError(verr, true, getContainingElementLocationId());
                super.endElement();
                return;
            }

        }

        // Each path that does not return early ends with this single call.
        super.endElement();
    }

}
