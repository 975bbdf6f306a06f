package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Base class for the totalDigits and fractionDigits constraining facets
 */

public abstract class DigitsFacet extends Facet {

    /**
     * Meaning depends on the subclass: the limit on total digits for totalDigits, or on digits
     * after the point for fractionDigits.
     */
    private int requiredValue;

    /**
     * Set value
     *
     * @param value the actual value as specified in the schema
     * @throws net.sf.saxon.type.SchemaException if the value is invalid
     */

    public abstract void setValue(String value) throws SchemaException;

    /**
     * Get value of this facet
     *
     * @return the lexical value of the digits facet - in this case, an integer
     */
    @Override
    public String getValue() {
        return requiredValue + "";
    }

    /**
     * Get numeric value
     *
     * @return the numeric value
     */

    public int getNumericValue() {
        return requiredValue;
    }

    /**
     * Set numeric value
     *
     * @param value the numeric value
     */

    public void setNumericValue(int value) {
        requiredValue = value;
    }

    /**
     * Check that this facet is compatible with a given primitive type.
     *
     * @param type     The user-defined type.
     * @param base     The type against which the facet is required to be compatible
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException if the facet is incompatible with the type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        if (!base.isAtomicType()) {
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " +
                                      type.getDescription());
        }
        int primitive = ((AtomicType)base).getPrimitiveType();
        // Only the two primitive types identified by these fingerprints accept digit facets; any
        // other primitive type is rejected.
        if (!(primitive == StandardNames.XS_INTEGER ||
                primitive == StandardNames.XS_DECIMAL)) {
            throw new SchemaException("The " + getName() +
                                      " facet is not allowed on a type derived from the type " +
                                      base.getDescription());
        }
    }

    /**
     * Test an atomic value to see if it satisfies this facet
     *
     * @param value The value to be tested
     * @return true if the facet is matched, false otherwise
     */

    public boolean testAtomicValue(AtomicValue value) {
        if (!(value instanceof DecimalValue)) {
            return false;
        }
        String s = value.getStringValue();
        int totalDigits;
        int decimalPlaces;
        // The sign is dropped so that only digits are counted.
        if (s.charAt(0) == '-') {
            s = s.substring(1);
        }
        int dot = s.indexOf('.');
        if (dot < 0) {
            totalDigits = s.length();
            decimalPlaces = 0;
            // A leading zero does not count as a digit. Example: "0.25" gives totalDigits 0 and
            // decimalPlaces 2, while "12.5" gives 2 and 1.
            if (s.charAt(0) == '0') {
                totalDigits--;
            }
        } else {
            totalDigits = dot;
            decimalPlaces = s.length() - totalDigits - 1;
            if (s.charAt(0) == '0') {
                totalDigits--;
            }
        }
        if (this instanceof TotalDigitsFacet) {
            // totalDigits compares the sum of integer and fraction digits with the limit;
            // fractionDigits compares only the fraction digits.
            return totalDigits + decimalPlaces <= requiredValue;
        } else {
            return decimalPlaces <= requiredValue;
        }

    }

    /**
     * Get the facet as a function item giving access to its properties
     *
     * @return the function item representing this facet
     */

    public Function getFacetAsFunctionItem() {
        Callable callable = new Callable() {

            @Override
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                switch (key) {
                    case "class":
                        return new StringValue(getName());
                    case "implementation":
                        return new ObjectValue(DigitsFacet.this);
                    case "value":
                        // The value is typed as positiveInteger for totalDigits and as
                        // nonNegativeInteger for fractionDigits.
                        BuiltInAtomicType type = DigitsFacet.this instanceof TotalDigitsFacet ? BuiltInAtomicType.POSITIVE_INTEGER : BuiltInAtomicType.NON_NEGATIVE_INTEGER;
                        return new Int64Value(requiredValue, type, false);
                    case "fixed":
                        return BooleanValue.get(isFixed());
                    default:
                        return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, callable, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
