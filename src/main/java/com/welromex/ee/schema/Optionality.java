package com.welromex.ee.schema;

/**
 * The three-way choice used by the "use" attribute of an attribute declaration and by the
 * explicitTimezone facet: the thing is required, optional, or prohibited.
 */

public enum Optionality {
    /**
     * These values are shared by attribute use and explicitTimezone, so none is specific to
     * attributes.
     */
    REQUIRED, OPTIONAL, PROHIBITED
}
