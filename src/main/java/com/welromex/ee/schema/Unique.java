package com.welromex.ee.schema;

/**
 * An xs:unique identity constraint: within the scope of the element, the selected nodes that
 * have a value for every field must have distinct values.
 */

public class Unique extends IdentityConstraint {

    /**
     * Each subclass of IdentityConstraint supplies its own category string.
     */
    @Override
    public String getConstraintCategory() {
        return "unique";
    }
}
