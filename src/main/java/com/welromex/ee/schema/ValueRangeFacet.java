package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Base class for the facets that constrain a value to a range: minInclusive, maxInclusive,
 * minExclusive and maxExclusive. The facet is created from its lexical value before the type is
 * known; {@link #convertToTargetType} later turns it into a typed value of the type being
 * restricted, and values are then compared against it in the ordering of their type.
 */

public abstract class ValueRangeFacet extends Facet {

    /**
     * Once the value is converted, requiredValue governs. lexicalValue is kept for messages and
     * for the value property before conversion.
     */
    private String lexicalValue;
    private AtomicValue requiredValue;

    /**
     * Set the value of the facet in lexical form
     * @param value the lexical value as written in the schema
     */

    public void setValue(String value) {
        lexicalValue = value;
        // Any earlier typed value is discarded so that it cannot outlive a new lexical value.
        requiredValue = null;
    }

    @Override
    public String getValue() {
        // After conversion, the string form of the typed value is reported, which may differ from
        // the text written in the schema.
        return requiredValue == null ? lexicalValue : requiredValue.getStringValue();
    }

    /**
     * Set the value of the facet as a typed value
     * @param value the typed value
     */

    public void setRequiredValue(AtomicValue value) {
        requiredValue = value;
        // The lexical form is kept in step so that getValue and error messages agree with the
        // typed value.
        lexicalValue = value.getStringValue();
    }

    /**
     * Get the typed value of the facet
     * @return the typed value, or null if the facet has not yet been converted to its type
     */

    public AtomicValue getRequiredValue() {
        return requiredValue;
    }

    /**
     * Convert the lexical value of the facet to a typed value of the given type
     * @param type the simple type being restricted
     * @param config the configuration
     * @throws SchemaException if the value is not valid for the type
     */

    public void convertToTargetType(SimpleType type, EnterpriseConfiguration config) throws SchemaException {
        try {
            // Only the first item of the typed value is kept.
            requiredValue = type.getTypedValue(lexicalValue, null, config.getConversionRules()).head();
        } catch (ValidationException e) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(lexicalValue, Err.VALUE) +
                                              " is not a valid instance of the base type " + type.getDescription());
        }
    }

    /**
     * Check that the facet is a valid restriction of the range facets of the base type: its value
     * must lie within the range that the base type allows (it may be equal to the value of a base
     * facet of the same kind), and it may not differ from a fixed facet of the same kind.
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException {
        // There is nothing to check against a base that is not a user type, or before this facet
        // has been converted.
        if (!(base instanceof UserSimpleType) || requiredValue == null) {
            return;
        }
        for (Facet f : ((UserSimpleType) base).getExtendedFacetList()) {
            if (f instanceof ValueRangeFacet && ((ValueRangeFacet) f).requiredValue != null) {
                // Only a facet of exactly the same class can be fixed against this one, or be
                // equal to it without further testing. For example, minInclusive 5 may restrict a
                // base minInclusive 5, but a base minExclusive 5 rejects the value 5.
                boolean sameKind = f.getClass() == getClass();
                boolean equal = sameKind && requiredValue.getSchemaComparable().equals(((ValueRangeFacet) f).requiredValue.getSchemaComparable());
                if (sameKind && f.isFixed() && !equal) {
                    throw new SchemaException("The " + getName() + " facet of the base type " + base.getDescription() +
                                                      " is fixed, so it cannot be changed");
                }
                if (!equal && !f.testAtomicValue(requiredValue)) {
                    throw new SchemaException("The value of the " + getName() + " facet (" + requiredValue.getStringValue() +
                                                      ") is outside the range allowed by the " + f.getName() + " facet of the base type " +
                                                      base.getDescription());
                }
            }
        }
    }

    /**
     * Decide, given the result of comparing a value with the facet value, whether the value
     * satisfies the facet
     * @param c negative, zero, or positive as the value is less than, equal to, or greater than
     * the facet value
     * @return true if the value satisfies the facet
     */

    protected abstract boolean testComparison(int c);

    @Override
    @SuppressWarnings("unchecked")
    public boolean testAtomicValue(AtomicValue value) {
        // A facet that has not been converted accepts every value.
        if (requiredValue == null) {
            return true;
        }
        try {
            Comparable<Object> actual = (Comparable<Object>) value.getSchemaComparable();
            // The sign passed on is that of the value compared with the facet value, not the
            // reverse.
            return testComparison(actual.compareTo(requiredValue.getSchemaComparable()));
        } catch (ClassCastException e) {
            // values that are not comparable (for example, a dateTime with and one without a
            // timezone) do not satisfy the facet
            return false;
        }
    }

    @Override
    public Function getFacetAsFunctionItem() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(this);
                case "value":
                    // Before conversion, the value is reported as a string.
                    return requiredValue == null ? new StringValue(lexicalValue) : requiredValue;
                case "fixed":
                    return BooleanValue.get(isFixed());
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
