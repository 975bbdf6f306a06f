package com.welromex.ee.schema;

/**
 * Represents the length facet: the length of a value (in characters, octets, or list items,
 * according to its type) must be equal to the value of the facet.
 */

public class LengthFacet extends LengthRangeFacet {

    @Override
    public String getName() {
        return "length";
    }

    @Override
    public boolean testLength(int actualLength) {
        return actualLength == requiredLength;
    }
}
