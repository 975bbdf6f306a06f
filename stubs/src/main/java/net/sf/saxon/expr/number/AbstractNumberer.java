// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.number;

import net.sf.saxon.lib.Numberer;

import java.util.Locale;

/** Base of the language-specific numberers: numbers and dates in words. */
public abstract class AbstractNumberer implements Numberer {

    public static final int UPPER_CASE = 0;
    public static final int LOWER_CASE = 1;
    public static final int TITLE_CASE = 2;

    /** The locale actually used, after any fallback. */
    public abstract Locale defaultedLocale();

    /** The suffix (such as "st", "nd") that makes the number an ordinal. */
    public abstract String ordinalSuffix(String ordinalParam, long number);

    public abstract String toWords(long number);

    public String toWords(long number, int wordCase) {
        return wordCase(toWords(number), wordCase);
    }

    public abstract String toOrdinalWords(String ordinalParam, long number, int wordCase);

    public abstract String monthName(int month, int minWidth, int maxWidth);

    public abstract String dayName(int day, int minWidth, int maxWidth);

    /** Applies upper, lower or title case to a word or words. */
    String wordCase(String s, int wordCase) {
        if (s == null) {
            return null;
        }
        switch (wordCase) {
            case UPPER_CASE:
                return s.toUpperCase();
            case LOWER_CASE:
                return s.toLowerCase();
            default: {
                StringBuilder sb = new StringBuilder(s.length());
                boolean start = true;
                for (char c : s.toCharArray()) {
                    sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
                    start = c == ' ' || c == '-';
                }
                return sb.toString();
            }
        }
    }
}
