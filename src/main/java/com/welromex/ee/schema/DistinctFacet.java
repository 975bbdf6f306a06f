package com.welromex.ee.schema;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * This class represents the saxon:distinct facet, which is allowed only on "list" types.
 * It means that each item in the list must be distinct.
 */

public class DistinctFacet extends Facet {

    @Override
    public String getName() {
        return "distinct";
    }

    @Override
    public String getValue() {
        return "true";
    }

    public void setValue(String value) throws SchemaException {
        // A null value is accepted and leaves nothing set; only the literal "true" is allowed
        // otherwise.
        if (value != null && !value.equals("true")) {
            throw new SchemaException("The only permitted value for saxon:distinct is 'true'");
        }
    }

    /**
     * Check that this facet is compatible with a given primitive type. Invoked at schema
     * compilation time.
     *
     * @param type     the user-defined type being checked
     * @param base     the simpletype against which compatibility is checked
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException if the facet is incompatible with the type
     */
    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException {
        // The check is on the base type: it has to be a UserListType, not the type being defined.
        if (base instanceof UserListType) {
            return;
        }
        throw new SchemaException("The saxon:distinct facet is allowed only on list types");
    }

    /**
     * Test an atomic value to see if it satisfies this facet
     *
     * @param value The value to be tested
     * @return true if the facet is matched, false otherwise
     */

    public boolean testAtomicValue(AtomicValue value) {
        // Single atomic values always pass, because distinctness is checked only on whole lists.
        return true;
    }


    /**
     * Test a list value to see if it satisfies this facet
     *
     * @param value The list value to be tested
     * @return true if the facet is matched, false otherwise
     */

    public boolean testListValue(AtomicSequence value) {
        Set<Comparable> values = new HashSet<Comparable>();
        for (AtomicValue atom : value) {
            // Items are deduplicated by their schema comparable, so equal values with different
            // lexical forms count as duplicates.
            if (!values.add(atom.getSchemaComparable())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Function getFacetAsFunctionItem() {

        Callable callable = (xpathContext, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue(this);
                case "value":
                    return new StringValue(getValue());
                case "fixed":
                    return BooleanValue.get(isFixed());
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
