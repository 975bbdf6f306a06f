// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.math.BigInteger;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class BigIntegerValue extends IntegerValue {

    private final BigInteger value;

    public BigIntegerValue(BigInteger value) {
        this(value, BuiltInAtomicType.INTEGER);
    }

    public BigIntegerValue(BigInteger value, AtomicType type) {
        this.value = value;
        this.typeLabel = type;
    }

    @Override
    public BigInteger asBigInteger() {
        return value;
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public double getDoubleValue() {
        return value.doubleValue();
    }

    @Override
    public int signum() {
        return value.signum();
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new BigIntegerValue(value, typeLabel);
    }
}
