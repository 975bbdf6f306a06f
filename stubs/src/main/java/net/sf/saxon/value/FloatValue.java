// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public final class FloatValue extends NumericValue {

    public static final FloatValue NaN = new FloatValue(Float.NaN);

    private final float value;

    public FloatValue(float value) {
        this(value, BuiltInAtomicType.FLOAT);
    }

    public FloatValue(float value, AtomicType type) {
        this.value = value;
        this.typeLabel = type;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.FLOAT;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new FloatValue(value, typeLabel);
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public float getFloatValue() {
        return value;
    }

    @Override
    public BigDecimal getDecimalValue() throws XPathException {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            throw new XPathException("Cannot convert float " + getStringValue() + " to decimal", "FOCA0002");
        }
        return new BigDecimal(Float.toString(value));
    }

    @Override
    public NumericValue ceiling() {
        return new FloatValue((float) Math.ceil(value));
    }

    @Override
    public NumericValue floor() {
        return new FloatValue((float) Math.floor(value));
    }

    @Override
    public NumericValue round(int scale) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value == 0) {
            return this;
        }
        double factor = Math.pow(10, scale);
        // Values from -0.5 up to zero give 0 here, where Saxon returns -0.
        return new FloatValue((float) (Math.floor(value * factor + 0.5) / factor));
    }

    @Override
    public int signum() {
        return Float.isNaN(value) ? 0 : (int) Math.signum(value);
    }

    @Override
    public boolean isWholeNumber() {
        return value == Math.floor(value) && !Float.isInfinite(value);
    }

    @Override
    public boolean isNaN() {
        return Float.isNaN(value);
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        return formatNumber(value, Float.toString(value));
    }

    /**
     * The XPath lexical form of a float or double, from the JDK's shortest representation:
     * plain decimal notation from 1e-6 up to 1e6, scientific notation outside it.
     */
    static String formatNumber(double d, String javaForm) {
        if (Double.isNaN(d)) {
            return "NaN";
        } else if (Double.isInfinite(d)) {
            return d > 0 ? "INF" : "-INF";
        } else if (d == 0) {
            return 1 / d < 0 ? "-0" : "0";
        }
        BigDecimal bd = new BigDecimal(javaForm).stripTrailingZeros();
        BigDecimal abs = bd.abs();
        if (abs.compareTo(new BigDecimal("0.000001")) >= 0 && abs.compareTo(new BigDecimal(1000000)) < 0) {
            return bd.scale() <= 0 ? bd.toBigInteger().toString() : bd.toPlainString();
        }
        int exp = bd.precision() - bd.scale() - 1;
        BigDecimal mantissa = bd.movePointLeft(exp);
        String m = mantissa.toPlainString();
        if (!m.contains(".")) {
            m = m + ".0";
        }
        return m + "E" + exp;
    }
}
