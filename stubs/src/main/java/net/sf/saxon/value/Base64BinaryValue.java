// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.util.Arrays;
import java.util.Base64;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class Base64BinaryValue extends AtomicValue {

    private final byte[] binaryValue;

    public Base64BinaryValue(byte[] value) {
        this(value, BuiltInAtomicType.BASE64_BINARY);
    }

    public Base64BinaryValue(byte[] value, AtomicType type) {
        this.binaryValue = value;
        this.typeLabel = type;
    }

    public byte[] getBinaryValue() {
        return binaryValue;
    }

    public int getLengthInOctets() {
        return binaryValue.length;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.BASE64_BINARY;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new Base64BinaryValue(binaryValue, typeLabel);
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        return Base64.getEncoder().encodeToString(binaryValue);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Base64BinaryValue && Arrays.equals(binaryValue, ((Base64BinaryValue) other).binaryValue);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(binaryValue);
    }
}
