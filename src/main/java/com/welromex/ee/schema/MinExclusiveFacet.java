package com.welromex.ee.schema;

/**
 * Represents the minExclusive facet: a value must be greater than the value of the facet.
 */

public class MinExclusiveFacet extends ValueRangeFacet {

    @Override
    public String getName() {
        return "minExclusive";
    }

    @Override
    protected boolean testComparison(int c) {
        // Only a positive c passes, so the value must lie strictly above the facet.
        return c > 0;
    }
}
