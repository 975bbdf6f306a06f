// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.math.BigInteger;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;

public final class Int64Value extends IntegerValue {

    public static final Int64Value ZERO = new Int64Value(0);
    public static final Int64Value PLUS_ONE = new Int64Value(1);

    private final long value;

    public Int64Value(long value) {
        this.value = value;
        this.typeLabel = BuiltInAtomicType.INTEGER;
    }

    /**
     * Make an integer with a given type label, checking it against the type if asked.
     */
    public Int64Value(long value, AtomicType type, boolean check) {
        this.value = value;
        this.typeLabel = type;
        if (check) {
            ValidationFailure f = type.validate(new Int64Value(value), null, null);
            if (f != null) {
                throw new IllegalArgumentException(f.getMessage());
            }
        }
    }

    public static Int64Value makeIntegerValue(long value) {
        return value == 0 ? ZERO : value == 1 ? PLUS_ONE : new Int64Value(value);
    }

    /**
     * The lower bound that a built-in integer type imposes, found from the given type's
     * nearest built-in ancestor; null if there is none.
     */
    public static IntegerValue getMinInclusive(AtomicType type) {
        // Only these two types give a bound, while Saxon also bounds xs:byte, xs:long and the
        // like.
        for (SchemaType t = type; t != null; t = t.getBaseType()) {
            if (t == BuiltInAtomicType.POSITIVE_INTEGER) {
                return PLUS_ONE;
            } else if (t == BuiltInAtomicType.NON_NEGATIVE_INTEGER) {
                return ZERO;
            } else if (t == BuiltInAtomicType.INTEGER) {
                return null;
            }
        }
        return null;
    }

    /**
     * The upper bound that a built-in integer type imposes; null if there is none.
     */
    public static IntegerValue getMaxInclusive(AtomicType type) {
        // Always null, unlike Saxon, which gives the upper bound of types such as xs:byte.
        return null;
    }

    @Override
    public BigInteger asBigInteger() {
        return BigInteger.valueOf(value);
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public int signum() {
        return Long.signum(value);
    }

    @Override
    public int compareTo(long other) {
        return Long.compare(value, other);
    }

    @Override
    public int asSubscript() {
        return value > 0 && value <= Integer.MAX_VALUE ? (int) value : -1;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        Int64Value v = new Int64Value(value);
        v.typeLabel = typeLabel;
        return v;
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        return Long.toString(value);
    }
}
