// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public final class DoubleValue extends NumericValue {

    private final double value;

    public DoubleValue(double value) {
        this(value, BuiltInAtomicType.DOUBLE);
    }

    public DoubleValue(double value, AtomicType type) {
        this.value = value;
        this.typeLabel = type;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DOUBLE;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new DoubleValue(value, typeLabel);
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public BigDecimal getDecimalValue() throws XPathException {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new XPathException("Cannot convert double " + getStringValue() + " to decimal", "FOCA0002");
        }
        return BigDecimal.valueOf(value);
    }

    @Override
    public NumericValue ceiling() {
        return new DoubleValue(Math.ceil(value));
    }

    @Override
    public NumericValue floor() {
        return new DoubleValue(Math.floor(value));
    }

    @Override
    public NumericValue round(int scale) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value == 0) {
            return this;
        }
        double factor = Math.pow(10, scale);
        // Values from -0.5 up to zero give 0 here, where Saxon returns -0.
        return new DoubleValue((Math.floor(value * factor + 0.5) / factor));
    }

    @Override
    public int signum() {
        return Double.isNaN(value) ? 0 : (int) Math.signum(value);
    }

    @Override
    public boolean isWholeNumber() {
        return value == Math.floor(value) && !Double.isInfinite(value);
    }

    @Override
    public boolean isNaN() {
        return Double.isNaN(value);
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        return FloatValue.formatNumber(value, Double.toString(value));
    }
}
