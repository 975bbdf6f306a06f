/*
 * Implements the saxon:order facet for list types. setValue turns "ascending" or "descending" into
 * a flag. checkFacetRestriction allows the facet only on user list types and forbids a restriction
 * from reversing its base type's order. testListValue walks the items and compares each one's
 * schema comparable with the previous item. Atomic values always pass, since order only concerns a
 * list.
 */
package com.welromex.ee.schema;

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
 * This class implements the saxon:order facet, which is applied to list types to indicate that the list is ordered
 * (ascending or descending order).
 *
 */
public class OrderFacet extends Facet {

    /**
     * Defaults to false, so a facet whose setValue was never called reports "descending".
     */
    private boolean ascending;


    @Override
    public String getName() {
        return "order";
    }

    @Override
    public String getValue() {
        return ascending ? "ascending" : "descending";
    }

    public void setValue(String value) throws SchemaException {
        // Matching is exact and case-sensitive: "Ascending" falls to the default branch and
        // throws.
        switch (value) {
            case "ascending":
                ascending = true;
                break;
            case "descending":
                ascending = false;
                break;
            default:
                throw new SchemaException("Value of saxon:order facet must be ascending or descending");
        }
    }

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException {
        // a restricted list type may not reverse the order required by its base type
        if (base instanceof UserListType) {
            // If the base list type carries no order facet, the derived type may choose either
            // direction freely.
            OrderFacet baseFacet = (OrderFacet)((UserListType) base).getFacet(OrderFacet.class);
            if (baseFacet != null) {
                if (baseFacet.ascending != ascending) {
                    throw new SchemaException("The saxon:order facet cannot be varied in a restricted type");
                }
            }
        } else {
            // Any base that is not a UserListType is rejected, whatever its variety.
            throw new SchemaException("The saxon:order facet is allowed only on list types");
        }
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        return true;
    }

    @Override
    public boolean testListValue(AtomicSequence value) {

        // could improve on this by supplying schemaComparables so that they can be cached rather than being
        // reallocated on every comparison

        Comparable latest = null;
        // Only strict inversions fail, so equal neighbours pass in both directions. For example,
        // ascending [1,2,2,3] is accepted, while [1,3,2] fails when 3 is compared with 2. An empty
        // or single-item list always passes because latest starts as null.
        if (ascending) {
            for (AtomicValue atom : value) {
                Comparable current = atom.getSchemaComparable();
                if (latest != null && latest.compareTo(current) > 0) {
                    return false;
                }
                latest = current;
            }
        } else {
            for (AtomicValue atom : value) {
                Comparable current = atom.getSchemaComparable();
                if (latest != null && latest.compareTo(current) < 0) {
                    return false;
                }
                latest = current;
            }
        }
        return true;
    }

    @Override
    public Function getFacetAsFunctionItem() {
        Callable callable = (context, arguments) -> {
            // Only the first item of the first argument is read as the property name; unknown
            // names yield an empty sequence.
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(this);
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
