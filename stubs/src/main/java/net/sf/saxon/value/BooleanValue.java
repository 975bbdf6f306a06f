// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public final class BooleanValue extends AtomicValue implements Comparable<BooleanValue> {

    public static final BooleanValue TRUE = new BooleanValue(true, BuiltInAtomicType.BOOLEAN);
    public static final BooleanValue FALSE = new BooleanValue(false, BuiltInAtomicType.BOOLEAN);

    private final boolean value;

    public BooleanValue(boolean value, AtomicType typeLabel) {
        this.value = value;
        this.typeLabel = typeLabel;
    }

    public static BooleanValue get(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean getBooleanValue() {
        return value;
    }

    @Override
    public boolean effectiveBooleanValue() {
        return value;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new BooleanValue(value, typeLabel);
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        return value ? "true" : "false";
    }

    @Override
    public Comparable<?> getSchemaComparable() {
        return this;
    }

    @Override
    public int compareTo(BooleanValue other) {
        return Boolean.compare(value, other.value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BooleanValue && value == ((BooleanValue) other).value;
    }

    @Override
    public int hashCode() {
        return value ? 0 : 1;
    }

    @Override
    public String toString() {
        return getStringValue() + "()";
    }
}
