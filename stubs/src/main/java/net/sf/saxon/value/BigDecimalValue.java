// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

public class BigDecimalValue extends DecimalValue {

    private final BigDecimal value;

    public BigDecimalValue(BigDecimal value) {
        this(value, BuiltInAtomicType.DECIMAL);
    }

    public BigDecimalValue(BigDecimal value, AtomicType type) {
        this.value = value.stripTrailingZeros();
        this.typeLabel = type;
    }

    /**
     * Parse a lexical xs:decimal; with validate set, anything that is not a plain decimal is refused.
     */
    public static ConversionResult makeDecimalValue(CharSequence in, boolean validate) {
        String s = in.toString().trim();
        if (validate && !s.matches("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)")) {
            return new ValidationFailure("Cannot convert string '" + s + "' to xs:decimal");
        }
        try {
            return new BigDecimalValue(new BigDecimal(s));
        } catch (NumberFormatException e) {
            return new ValidationFailure("Cannot convert string '" + s + "' to xs:decimal");
        }
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DECIMAL;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new BigDecimalValue(value, typeLabel);
    }

    @Override
    public BigDecimal getDecimalValue() {
        return value;
    }

    @Override
    public double getDoubleValue() {
        return value.doubleValue();
    }

    @Override
    public NumericValue ceiling() {
        return new BigDecimalValue(value.setScale(0, RoundingMode.CEILING));
    }

    @Override
    public NumericValue floor() {
        return new BigDecimalValue(value.setScale(0, RoundingMode.FLOOR));
    }

    @Override
    public NumericValue round(int scale) {
        BigDecimal half = BigDecimal.ONE.movePointLeft(scale).divide(BigDecimal.valueOf(2));
        return new BigDecimalValue(value.add(half).setScale(scale, RoundingMode.FLOOR));
    }

    @Override
    public int signum() {
        return value.signum();
    }

    @Override
    public boolean isWholeNumber() {
        return value.signum() == 0 || value.scale() <= 0;
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        return value.scale() <= 0 ? value.toBigInteger().toString() : value.toPlainString();
    }
}
