package com.welromex.ee.schema;

/**
 * An xs:key identity constraint: within the scope of the element, the selected nodes must each
 * have a value for every field, and the values must be unique.
 */

public class Key extends IdentityConstraint {

    /**
     * The category name that tells a key apart from the other identity constraint kinds.
     */
    @Override
    public String getConstraintCategory() {
        return "key";
    }
}
