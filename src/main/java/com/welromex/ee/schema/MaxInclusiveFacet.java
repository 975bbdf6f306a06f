package com.welromex.ee.schema;

/**
 * Represents the maxInclusive facet: a value must be less than or equal to the value of the facet.
 */

public class MaxInclusiveFacet extends ValueRangeFacet {

    @Override
    public String getName() {
        return "maxInclusive";
    }

    @Override
    protected boolean testComparison(int c) {
        // Zero or negative c passes, so a value equal to the facet is accepted.
        return c <= 0;
    }
}
