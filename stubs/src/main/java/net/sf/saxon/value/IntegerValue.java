// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

public abstract class IntegerValue extends DecimalValue {

    public static IntegerValue makeIntegerValue(BigInteger value) {
        if (value.bitLength() < 64) {
            return new Int64Value(value.longValue());
        }
        return new BigIntegerValue(value);
    }

    /**
     * Parse a lexical xs:integer.
     */
    public static ConversionResult stringToInteger(CharSequence s) {
        String t = s.toString().trim();
        if (!t.matches("[+-]?[0-9]+")) {
            return new ValidationFailure("Cannot convert string '" + t + "' to an integer");
        }
        return makeIntegerValue(new BigInteger(t.startsWith("+") ? t.substring(1) : t));
    }

    public abstract BigInteger asBigInteger();

    @Override
    public BigDecimal getDecimalValue() {
        return new BigDecimal(asBigInteger());
    }

    @Override
    public NumericValue ceiling() {
        return this;
    }

    @Override
    public NumericValue floor() {
        return this;
    }

    @Override
    public NumericValue round(int scale) {
        if (scale >= 0) {
            return this;
        }
        BigDecimal d = getDecimalValue().movePointLeft(-scale).add(new BigDecimal("0.5")).setScale(0, java.math.RoundingMode.FLOOR);
        return makeIntegerValue(d.movePointRight(-scale).toBigInteger());
    }

    @Override
    public boolean isWholeNumber() {
        return true;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.INTEGER;
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        return asBigInteger().toString();
    }
}
