// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class StringValue extends AtomicValue {

    public static final StringValue EMPTY_STRING = new StringValue("");

    protected CharSequence value;

    public StringValue(CharSequence value) {
        this(value, BuiltInAtomicType.STRING);
    }

    public StringValue(CharSequence value, AtomicType typeLabel) {
        this.value = value == null ? "" : value;
        this.typeLabel = typeLabel;
    }

    public static StringValue makeStringValue(CharSequence value) {
        return value == null || value.length() == 0 ? EMPTY_STRING : new StringValue(value);
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.STRING;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new StringValue(value, typeLabel);
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        return value;
    }

    @Override
    public AtomicMatchKey getXPathComparable(boolean ordered, StringCollator collator, int implicitTimezone)
            throws NoDynamicContextException {
        // Ignores the collator and keys by codepoints, unlike Saxon, which takes the key from the
        // collator.
        return new StringValue(value.toString());
    }

    public int getStringLength() {
        return value.toString().codePointCount(0, value.length());
    }

    public void setStringValueCS(CharSequence value) {
        this.value = value;
    }

    public boolean isZeroLength() {
        return value.length() == 0;
    }

    public boolean codepointEquals(StringValue other) {
        return other != null && value.toString().equals(other.value.toString());
    }

    @Override
    public boolean effectiveBooleanValue() {
        return !isZeroLength();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringValue && getClass() == other.getClass()
                && value.toString().equals(((StringValue) other).value.toString());
    }

    @Override
    public int hashCode() {
        return value.toString().hashCode();
    }

    /**
     * Iterates over the Unicode codepoints of a string, each delivered as an integer.
     */
    public static class CharacterIterator implements SequenceIterator {
        private final String value;
        private int pos = 0;

        public CharacterIterator(CharSequence value) {
            this.value = value.toString();
        }

        @Override
        public Item next() {
            if (pos >= value.length()) {
                return null;
            }
            int cp = value.codePointAt(pos);
            pos += Character.charCount(cp);
            return new Int64Value(cp);
        }
    }
}
