package com.welromex.ee.schema;

/**
 * Represents the minInclusive facet: a value must be greater than or equal to the value of the facet.
 */

public class MinInclusiveFacet extends ValueRangeFacet {

    @Override
    public String getName() {
        return "minInclusive";
    }

    @Override
    protected boolean testComparison(int c) {
        // Zero or positive c passes, so a value equal to the facet is accepted.
        return c >= 0;
    }
}
