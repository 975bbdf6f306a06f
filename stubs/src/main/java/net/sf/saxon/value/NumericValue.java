// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.trans.XPathException;

public abstract class NumericValue extends AtomicValue implements Comparable<NumericValue> {

    public abstract double getDoubleValue();

    public float getFloatValue() {
        return (float) getDoubleValue();
    }

    public abstract BigDecimal getDecimalValue() throws XPathException;

    // Fails for NaN and infinities, which have no integer value.
    public long longValue() throws XPathException {
        double d = getDoubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new XPathException("Cannot convert " + d + " to an integer");
        }
        return (long) d;
    }

    public abstract int signum();

    public abstract NumericValue ceiling();

    public abstract NumericValue floor();

    /**
     * Round half towards positive infinity to the given number of decimal places.
     */
    public abstract NumericValue round(int scale);

    public abstract boolean isWholeNumber();

    /**
     * The value as a 1-based subscript, or -1 if it is not a whole number in the int range.
     */
    public int asSubscript() {
        double d = getDoubleValue();
        if (isWholeNumber() && d > 0 && d <= Integer.MAX_VALUE) {
            return (int) d;
        }
        return -1;
    }

    @Override
    public boolean effectiveBooleanValue() {
        return signum() != 0 && !isNaN();
    }

    @Override
    public int compareTo(NumericValue other) {
        if (this instanceof DecimalValue && other instanceof DecimalValue) {
            try {
                return getDecimalValue().compareTo(other.getDecimalValue());
            } catch (XPathException e) {
                // both are decimals, so this cannot happen
            }
        }
        return Double.compare(getDoubleValue(), other.getDoubleValue());
    }

    public int compareTo(long other) {
        if (this instanceof DecimalValue) {
            try {
                return getDecimalValue().compareTo(BigDecimal.valueOf(other));
            } catch (XPathException e) {
                // decimals always have a decimal value
            }
        }
        return Double.compare(getDoubleValue(), (double) other);
    }

    @Override
    public Comparable<?> getSchemaComparable() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NumericValue && compareTo((NumericValue) other) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(getDoubleValue());
    }

    @Override
    public String toString() {
        return getStringValue();
    }
}
