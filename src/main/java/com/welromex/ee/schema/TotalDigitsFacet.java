package com.welromex.ee.schema;

import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
 * Represents the totalDigits facet: the number of significant decimal digits in a value must
 * not exceed the value of the facet.
 */

public class TotalDigitsFacet extends DigitsFacet {

    @Override
    public String getName() {
        return "totalDigits";
    }

    /**
     * Set the value of the facet, which must be a positive integer
     * @param value the value as written in the schema
     * @throws SchemaException if the value is not a positive integer
     */

    @Override
    public void setValue(String value) throws SchemaException {
        int n;
        try {
            // Surrounding whitespace is allowed, so " 5 " is read as 5. A value too large for an
            // int fails here and is reported as not an integer.
            n = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new SchemaException("Value of totalDigits facet " + Err.wrap(value, Err.VALUE) + " is not an integer");
        }
        // Zero is rejected as well as negative values.
        if (n <= 0) {
            throw new SchemaException("Value of totalDigits facet " + Err.wrap(value, Err.VALUE) + " must be a positive integer");
        }
        setNumericValue(n);
    }
}
