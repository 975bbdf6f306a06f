package com.welromex.ee.schema;

/**
 * Represents the maxLength facet: the length of a value (in characters, octets, or list items,
 * according to its type) must be at most the value of the facet.
 */

public class MaxLengthFacet extends LengthRangeFacet {

    @Override
    public String getName() {
        return "maxLength";
    }

    @Override
    public boolean testLength(int actualLength) {
        return actualLength <= requiredLength;
    }
}
