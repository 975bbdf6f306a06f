package com.welromex.ee.schema;

/**
 * Represents the minLength facet: the length of a value (in characters, octets, or list items,
 * according to its type) must be at least the value of the facet.
 */

public class MinLengthFacet extends LengthRangeFacet {

    @Override
    public String getName() {
        return "minLength";
    }

    @Override
    public boolean testLength(int actualLength) {
        return actualLength >= requiredLength;
    }
}
