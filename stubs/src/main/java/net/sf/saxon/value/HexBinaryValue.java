// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.util.Arrays;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class HexBinaryValue extends AtomicValue {

    private final byte[] binaryValue;

    public HexBinaryValue(CharSequence in) throws XPathException {
        String s = in.toString().trim();
        if (s.length() % 2 != 0 || !s.matches("[0-9a-fA-F]*")) {
            throw new XPathException("Invalid hexBinary value '" + s + "'", "FORG0001");
        }
        binaryValue = new byte[s.length() / 2];
        for (int i = 0; i < binaryValue.length; i++) {
            binaryValue[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        typeLabel = BuiltInAtomicType.HEX_BINARY;
    }

    public HexBinaryValue(byte[] value, AtomicType type) {
        this.binaryValue = value;
        this.typeLabel = type;
    }

    public int getLengthInOctets() {
        return binaryValue.length;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.HEX_BINARY;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new HexBinaryValue(binaryValue, typeLabel);
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        StringBuilder sb = new StringBuilder();
        for (byte b : binaryValue) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HexBinaryValue && Arrays.equals(binaryValue, ((HexBinaryValue) other).binaryValue);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(binaryValue);
    }
}
