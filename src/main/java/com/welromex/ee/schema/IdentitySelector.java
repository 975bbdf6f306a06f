package com.welromex.ee.schema;

/**
 * The selector of an identity constraint: it selects, relative to the element that carries the
 * constraint, the nodes to which the constraint applies.
 */

public class IdentitySelector extends FieldOrSelector {

    /**
     * The compiled forms of the selector are supplied later, through the setters.
     */
    public IdentitySelector(String xpath) {
        super(xpath);
    }
}
