package com.welromex.ee.schema;

/**
 * Represents the maxExclusive facet: a value must be less than the value of the facet.
 */

public class MaxExclusiveFacet extends ValueRangeFacet {

    @Override
    public String getName() {
        return "maxExclusive";
    }

    @Override
    protected boolean testComparison(int c) {
        // A negative c means the value is below the facet value; equality fails.
        return c < 0;
    }
}
