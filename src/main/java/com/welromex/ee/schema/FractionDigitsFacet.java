package com.welromex.ee.schema;

import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
 * Represents the fractionDigits facet: the number of decimal digits after the decimal point in
 * a value must not exceed the value of the facet.
 */

public class FractionDigitsFacet extends DigitsFacet {

    @Override
    public String getName() {
        return "fractionDigits";
    }

    /**
     * Set the value of the facet, which must be a non-negative integer
     * @param value the value as written in the schema
     * @throws SchemaException if the value is not a non-negative integer
     */

    @Override
    public void setValue(String value) throws SchemaException {
        int n;
        try {
            // Surrounding whitespace is ignored, so " 2 " gives 2; a number too large for an int
            // also fails here and is reported as not an integer.
            n = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new SchemaException("Value of fractionDigits facet " + Err.wrap(value, Err.VALUE) + " is not an integer");
        }
        // Zero is accepted.
        if (n < 0) {
            throw new SchemaException("Value of fractionDigits facet " + Err.wrap(value, Err.VALUE) + " must be a non-negative integer");
        }
        setNumericValue(n);
    }
}
