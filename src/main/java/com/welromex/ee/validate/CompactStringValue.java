/*
 * Presents a single string as a one-item atomic sequence while storing only its characters in a
 * char array. Each accessor rebuilds a fresh String or StringValue from the array, mostly through
 * head(), so every read allocates a new object.
 */
package com.welromex.ee.validate;

import java.util.Iterator;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.tree.iter.SingleAtomicIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * A compact representation of a single string value, held as a char array.
 */
public class CompactStringValue implements AtomicSequence {

    /**
     * Package-visible and non-final, so other classes in this package can read or replace the
     * array directly.
     */
    char[] value;

    public CompactStringValue(String content) {
        // A null content throws NullPointerException here, while an empty string gives an empty
        // array that still counts as one item.
        this.value = content.toCharArray();
    }

    /**
     * Get the first (and only) item in the sequence.
     *
     * @return the string value as a StringValue
     */
    public StringValue head() {
        return new StringValue(new String(value));
    }

    /**
     * Create an iterator over the sequence of values
     */

    public AtomicIterator<StringValue> iterate() {
        return new SingleAtomicIterator<StringValue>(head());
    }

    public AtomicValue itemAt(int n) {
        // Any index other than 0, including negative ones, yields null rather than throwing.
        return n == 0 ? head() : null;
    }

    public int getLength() {
        return 1;
    }

    public CharSequence getCanonicalLexicalRepresentation() {
        StringValue stringValue = head();
        return stringValue.getStringValueCS();
    }

    public Comparable getSchemaComparable() {
        // Comparison uses the plain String, so two instances holding the same characters compare
        // as equal.
        return new String(value);
    }

    public CharSequence getStringValueCS() {
        return head().getStringValueCS();
    }

    public String getStringValue() {
        return head().getStringValue();
    }

    public GroundedValue subsequence(int start, int length) {
        return head().subsequence(start, length);
    }

    public boolean effectiveBooleanValue() throws XPathException {
        // For example, "abc" gives true and "" gives false, even though the sequence length is 1
        // in both cases.
        return value.length != 0;
    }

    public GroundedValue reduce() {
        return head();
    }

    public Iterator<AtomicValue> iterator() {
        return head().iterator();
    }

    public String toString() {
        // Embedded quote characters are not escaped, so the value a"b prints as "a"b".
        return '"' + new String(value) + '"';
    }
}
