// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.util;

/**
 * A growable string buffer, here a thin layer over StringBuilder.
 */
public final class FastStringBuffer implements CharSequence {

    public static final int C16 = 16;
    public static final int C64 = 64;

    private final StringBuilder sb;

    public FastStringBuffer(int initialSize) {
        sb = new StringBuilder(initialSize);
    }

    public FastStringBuffer(CharSequence cs) {
        sb = new StringBuilder(cs);
    }

    public void append(String s) {
        sb.append(s);
    }

    public void append(CharSequence s) {
        sb.append(s);
    }

    public FastStringBuffer cat(CharSequence s) {
        sb.append(s);
        return this;
    }

    public FastStringBuffer cat(char c) {
        sb.append(c);
        return this;
    }

    public void appendWideChar(int ch) {
        sb.appendCodePoint(ch);
    }

    @Override
    public int length() {
        return sb.length();
    }

    public boolean isEmpty() {
        return sb.length() == 0;
    }

    @Override
    public char charAt(int index) {
        return sb.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return sb.subSequence(start, end);
    }

    public void setLength(int length) {
        sb.setLength(length);
    }

    public CharSequence condense() {
        sb.trimToSize();
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
