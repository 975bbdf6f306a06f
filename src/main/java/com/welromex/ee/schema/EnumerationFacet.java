package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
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
 * Represents a single enumeration facet, as written in a schema document. When the type is
 * elaborated, the enumeration facets of one derivation step are merged into a single
 * {@link EnumerationFacetSet}, which does the actual testing of values.
 */

public class EnumerationFacet extends Facet {

    /**
     * The lexical form as written in the schema; it is typed only on demand, by getTypedValue.
     */
    private String value;
    private NamespaceResolver namespaceContext;

    @Override
    public String getName() {
        return "enumeration";
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Set the namespace context used to resolve prefixes if the value is a QName
     * @param resolver the namespace bindings in scope for the facet
     */

    public void setNamespaceContext(NamespaceResolver resolver) {
        namespaceContext = resolver;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Get the value of the facet as a typed value of a given type
     * @param type the type against which the value is to be typed (the base type)
     * @param rules the conversion rules
     * @return the typed value
     * @throws SchemaException if the value is not valid against the type
     */

    public AtomicSequence getTypedValue(SimpleType type, ConversionRules rules) throws SchemaException {
        // The value is typed against the base type using the facet's namespace bindings, so a
        // QName value can resolve its prefix; a validation failure is reported as a schema error
        // naming both the value and the type.
        try {
            return type.getTypedValue(value, namespaceContext, rules);
        } catch (ValidationException e) {
            throw new SchemaException("Value " + Err.wrap(value, Err.VALUE) + " is not valid for the type " +
                                              type.getDescription() + ". " + e.getMessage());
        }
    }

    /**
     * Comparison is by string, so "1" and "01" count as different even for a numeric type.
     */
    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // an unmerged enumeration facet is tested on its lexical form
        return this.value.equals(value.getStringValue());
    }

    @Override
    public Function getFacetAsFunctionItem() {
        // Arity 1: the first item of the argument names the property wanted, and any unrecognized
        // name gives an empty sequence rather than an error.
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(this);
                case "value":
                    return new StringValue(value);
                case "fixed":
                    return BooleanValue.get(isFixed());
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
