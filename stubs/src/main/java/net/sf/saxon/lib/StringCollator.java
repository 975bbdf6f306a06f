// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

public interface StringCollator {

    String getCollationURI();

    /** Compares two strings under the collation: negative, zero or positive. */
    int compareStrings(CharSequence a, CharSequence b);
}
