// Stand-in for the engine's regular expressions: a RegularExpression that hands the work to
// java.util.regex (the XPath flags s, m, i, x and q map onto the JDK's flags).
package net.sf.saxon.regex;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.value.StringValue;

public class JavaRegularExpression implements RegularExpression {

    private final Pattern pattern;

    public JavaRegularExpression(CharSequence regex, String flags) throws XPathException {
        int f = 0;
        for (char c : flags.toCharArray()) {
            switch (c) {
                case 's': f |= Pattern.DOTALL; break;
                case 'm': f |= Pattern.MULTILINE; break;
                case 'i': f |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE; break;
                // Java's COMMENTS flag also treats # as the start of a comment, which the XPath x
                // flag does not, so a # under x matches differently here.
                case 'x': f |= Pattern.COMMENTS; break;
                case 'q': f |= Pattern.LITERAL; break;
                default: throw new XPathException("Invalid regex flag: " + c, "FORX0001");
            }
        }
        try {
            pattern = Pattern.compile(translate(regex.toString()), f);
        } catch (java.util.regex.PatternSyntaxException e) {
            throw new XPathException("Invalid regular expression: " + e.getMessage(), "FORX0002");
        }
    }

    private static final String NAME_START = ":A-Z_a-z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D"
            + "\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD";
    private static final String NAME_CHAR = NAME_START + "\\-.0-9\\u00B7\\u0300-\\u036F\\u203F-\\u2040";

    // The XML Schema / XPath regex syntax differs from the JDK's in a few points: the escapes
    // \i, \c, \I, \C, class subtraction [a-[b]] and block names \p{IsX}.
    private static String translate(String regex) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);
            if (c == '\\' && i + 1 < regex.length()) {
                char n = regex.charAt(++i);
                String set = n == 'i' || n == 'I' ? NAME_START : n == 'c' || n == 'C' ? NAME_CHAR : null;
                if (set != null) {
                    boolean negated = Character.isUpperCase(n);
                    sb.append(negated ? "[^" : depth > 0 ? "" : "[").append(set).append(negated || depth == 0 ? "]" : "");
                } else if (n == 'p' && regex.startsWith("{Is", i + 1)) {
                    sb.append("\\p{In");
                    i += 3;
                } else {
                    sb.append(c).append(n);
                }
            } else if (c == '[') {
                depth++;
                sb.append(c);
            } else if (c == ']') {
                depth--;
                sb.append(c);
            } else if (c == '-' && depth > 0 && i + 1 < regex.length() && regex.charAt(i + 1) == '[') {
                sb.append("&&[^");
                depth++;
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean matches(CharSequence input) {
        return pattern.matcher(input).matches();
    }

    @Override
    public AtomicIterator<StringValue> tokenize(CharSequence input) {
        String[] tokens = input.length() == 0 ? new String[0] : pattern.split(input, -1);
        return new AtomicIterator<StringValue>() {
            private int i = 0;

            @Override
            public StringValue next() {
                return i < tokens.length ? new StringValue(tokens[i++]) : null;
            }
        };
    }

    @Override
    public CharSequence replaceWith(CharSequence input, Function<CharSequence, CharSequence> replacement) {
        Matcher m = pattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement.apply(m.group()).toString()));
        }
        m.appendTail(sb);
        return sb;
    }
}
