package com.welromex.config.pe;

/**
 * ICU numberer for German. ICU marks the joins of compound number words with soft hyphens
 * (U+00AD), as in "zwei&shy;hundert&shy;drei"; this numberer removes them. Where title case was
 * applied before the removal, the letter after a join is lowered again to follow the lowercase
 * letter before it, so "Zwei&shy;Hundert" becomes "Zweihundert".
 */
public class ICUNumberer_de extends ICUNumbererPE {

    private static final char SOFT_HYPHEN = '\u00AD';

    ICUNumberer_de() {}

    @Override
    public String postProcess(String result) {
        // Null and strings without a soft hyphen are returned as they are, with no copy made.
        if (result == null || result.indexOf(SOFT_HYPHEN) < 0) {
            return result;
        }
        StringBuilder sb = new StringBuilder(result.length());
        boolean afterJoin = false;
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c == SOFT_HYPHEN) {
                afterJoin = true;
                continue;
            }
            // A letter is lowered only when the letter kept before the join is lowercase, so
            // all-capital output such as "ZWEIHUNDERT" keeps its case. A soft hyphen at the very
            // start changes nothing, because the builder is still empty.
            if (afterJoin && sb.length() > 0 && Character.isLowerCase(sb.charAt(sb.length() - 1))) {
                c = Character.toLowerCase(c);
            }
            sb.append(c);
            // The flag is cleared only after a kept character, so a run of soft hyphens counts as
            // one join.
            afterJoin = false;
        }
        return sb.toString();
    }

    @Override
    public String postProcessOrdinal(String result, String ordinalParam) {
        return postProcess(result);
    }
}
