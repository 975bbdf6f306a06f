// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.lib.StringCollator;

/** The Unicode codepoint collation. */
public class CodepointCollator implements StringCollator {

    private static final CodepointCollator THE_INSTANCE = new CodepointCollator();

    public static CodepointCollator getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public String getCollationURI() {
        return "http://www.w3.org/2005/xpath-functions/collation/codepoint";
    }

    @Override
    public int compareStrings(CharSequence a, CharSequence b) {
        return compareCS(a, b);
    }

    /** Compares two strings codepoint by codepoint. */
    public static int compareCS(CharSequence a, CharSequence b) {
        int i = 0;
        int j = 0;
        while (true) {
            if (i >= a.length()) {
                return j >= b.length() ? 0 : -1;
            }
            if (j >= b.length()) {
                return 1;
            }
            int ca = Character.codePointAt(a, i);
            int cb = Character.codePointAt(b, j);
            if (ca != cb) {
                return ca < cb ? -1 : 1;
            }
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
    }
}
