package com.welromex.ee.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * Class to represent a fixed or default value for a schema element or attribute
 */

public class ValueConstraint {

    /**
     * Enumeration defining the two kinds of value constraint (fixed or default)
     */

    public enum Variety {
        DEFAULT,
        FIXED
    }


    private Variety variety;
    private String lexicalForm;
    private AtomicSequence typedValue;
    private Comparable comparisonKey;

    public ValueConstraint(Variety variety, String lexicalForm) {
        this.variety = variety;
        this.lexicalForm = lexicalForm;
        // Until makeTypedValue runs, the value is the untyped lexical form, so getValue() never
        // returns null. The comparison key stays null until setValue() is called.
        typedValue = new UntypedAtomicValue(lexicalForm);
    }

    /**
     * Get the variety: fixed vs default
     *
     * @return the value constraint variety
     */

    public Variety getVariety() {
        return variety;
    }

    /**
     * Get the lexical form, as written in the schema
     *
     * @return the lexical form
     */

    public String getLexicalForm() {
        return lexicalForm;
    }

    /**
     * Set the lexical form
     *
     * @param value the lexical form
     */

    void setLexicalForm(String value) {
        this.lexicalForm = value;
    }

    /**
     * Get the value if appropriate, converted to the type annotation of the value or permissible value
     * of the associated element or attribute. If the type is namespace sensitive, the value returned assumes the
     * use of prefixes as found in the value in the schema.
     *
     * @return the computed atomic value
     */

    public AtomicSequence getValue() {
        return typedValue;
    }

    /**
     * Set the atomic value. This also sets the comparison key
     *
     * @param value the computed atomic value.
     */

    void setValue(AtomicSequence value) {
        typedValue = value;
        // The typed value and the comparison key are always set together, so testFixedValue
        // compares against the current value.
        comparisonKey = value.getSchemaComparable();
    }

    /**
     * Get the comparison key to be used in validation. This is a Comparable used to test equality between
     * the value and a candidate value
     *
     * @return a Comparable to be used for validation
     */

    public Comparable getComparisonKey() {
        return comparisonKey;
    }

    /**
     * Get the value constraint as a function item giving access to its properties
     * @return the value as a function
     */

    public Sequence asFunction() {
        Callable constraintFunction = (context, arguments)
                -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class" :
                    return new StringValue("Value Constraint");
                case "variety" :
                    return new StringValue(variety == Variety.FIXED ? "fixed" : "default");
                case "value" :
                    // If there is no typed value, the lexical form is returned as a string
                    // instead.
                    return getValue() == null ? new StringValue(lexicalForm) : getValue();
                case "lexical form" :
                    return new StringValue(lexicalForm);
                // Property names that are not recognised give an empty sequence rather than an
                // error.
                default :
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, constraintFunction, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

    boolean makeTypedValue(SchemaCompiler compiler, SimpleType stype, NamespaceResolver resolver, Location loc)
            throws SchemaException {
        // The stored lexical form is replaced by its whitespace-normalized version before
        // validation, so getLexicalForm() returns the normalized text afterwards.
        lexicalForm = Whitespace.applyWhitespaceNormalization(stype.getWhitespaceAction(), lexicalForm).toString();
        ConversionRules rules = compiler.getConfiguration().getConversionRules();
        ValidationFailure err = stype.validateContent(lexicalForm, resolver, rules);
        if (err != null) {
            String val = Err.wrap(lexicalForm, Err.VALUE);
            // Errors are reported to the compiler and false is returned, so the caller can
            // continue and collect further errors.
            compiler.error((variety == Variety.FIXED ? "Fixed" : "Default") + " value " + Err.wrap(val)
                    + " does not not conform to the declared type: " + err.getMessage(), loc);
            return false;
        }
        try {
            // Namespace-sensitive types are typed first because they need the resolver. The other
            // branches either need no resolver or pass null.
            if (stype.isNamespaceSensitive()) {
                setValue(stype.getTypedValue(lexicalForm, resolver, rules));
            } else if (stype.isAtomicType()) {
                setValue(Converter.convert(new StringValue(lexicalForm), (AtomicType) stype, rules));
            } else if (stype instanceof AnySimpleType) {
                setValue(new UntypedAtomicValue(lexicalForm));
            } else if (getValue().getLength() == 1) {
                setValue(stype.getTypedValue(lexicalForm, null, rules));
            }
        } catch (XPathException e) {
            compiler.error(e.getMessage(), loc);
            return false;
        }
        return true;
    }

    /**
     * Validate the #default or #fixed value of an element or attribute
     *
     * @param config      the configuration
     * @param value       the value to be validated, after whitespace normalization
     * @param type        the simple type against which the value is to be validated. Where the #fixed value is
     *                    associated with an element declaration and the element is nillable, the caller must
     *                    use the base type of the union of the declared type and xs:anyType.
     * @param resolver    resolver for any namespace prefixes (used when this method is called during schema
     *                    compilation)
     * @return true if the value is valid (or if there is no fixed value)
     * @throws net.sf.saxon.type.ValidationException if the value is not valid against the type
     */

    public boolean testFixedValue(Configuration config, CharSequence value, SimpleType type, NamespaceResolver resolver)
            throws ValidationException {
        if (variety != Variety.FIXED) {
            return true;
        }
        // Typed values are compared rather than strings, so different lexical forms of the same
        // value match. For example, "1.0" and "1" as xs:decimal are equal. This needs setValue to
        // have run first, because otherwise the key is null and the test fails.
        AtomicSequence actual = type.getTypedValue(value, resolver, config.getConversionRules());
        return actual.getSchemaComparable().equals(getComparisonKey());
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(variety == Variety.FIXED ? "fixed" : "default");
        serializer.emitAttribute("lexicalForm", getLexicalForm());
        serializer.emitTypedValue(getValue());
        serializer.endElement();
    }
}
