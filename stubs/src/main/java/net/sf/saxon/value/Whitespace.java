// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.tree.iter.AtomicIterator;

public class Whitespace {

    public static final int PRESERVE = 0;
    public static final int REPLACE = 1;
    public static final int COLLAPSE = 2;

    private Whitespace() {
    }

    private static boolean white(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    public static boolean isWhite(CharSequence content) {
        for (int i = 0; i < content.length(); i++) {
            if (!white(content.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String trim(CharSequence s) {
        return s == null ? null : trimWhitespace(s).toString();
    }

    public static CharSequence trimWhitespace(CharSequence in) {
        int start = 0;
        int end = in.length();
        while (start < end && white(in.charAt(start))) {
            start++;
        }
        while (end > start && white(in.charAt(end - 1))) {
            end--;
        }
        return in.subSequence(start, end);
    }

    public static CharSequence collapseWhitespace(CharSequence in) {
        StringBuilder sb = new StringBuilder(in.length());
        boolean inWhite = true;
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (white(c)) {
                if (!inWhite) {
                    sb.append(' ');
                }
                inWhite = true;
            } else {
                sb.append(c);
                inWhite = false;
            }
        }
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
            sb.setLength(sb.length() - 1);
        }
        return sb;
    }

    public static CharSequence applyWhitespaceNormalization(int action, CharSequence value) {
        switch (action) {
            case REPLACE:
                StringBuilder sb = new StringBuilder(value);
                for (int i = 0; i < sb.length(); i++) {
                    if (white(sb.charAt(i))) {
                        sb.setCharAt(i, ' ');
                    }
                }
                return sb;
            case COLLAPSE:
                return collapseWhitespace(value);
            default:
                return value;
        }
    }

    /**
     * Splits a string into its whitespace-separated tokens.
     */
    public static class Tokenizer implements AtomicIterator<StringValue> {
        private final String input;
        private int position = 0;

        public Tokenizer(CharSequence input) {
            this.input = input.toString();
        }

        @Override
        public StringValue next() {
            int len = input.length();
            while (position < len && white(input.charAt(position))) {
                position++;
            }
            if (position >= len) {
                return null;
            }
            int start = position;
            while (position < len && !white(input.charAt(position))) {
                position++;
            }
            return new StringValue(input.substring(start, position));
        }
    }
}
