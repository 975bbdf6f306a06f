// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.trans.XPathException;

/**
 * Holds the tokenizer's current state, which the project's parser code reads, and a small lexer
 * for the path subset the project parses itself: names and QNames, "*", "prefix:*", "/", "//",
 * ".", "@", "|", "(", ")", "[", "]", axis names followed by "::", and end of input.
 */
public class Tokenizer {

    // Token numbers as the project's parser code tests them (SelectionParser); "(" and "]", which
    // it never tests, take numbers distinct from every other token.
    private static final int EOF = 0;
    private static final int SLASH_TOKEN = 2;
    private static final int AT = 3;
    private static final int SLASH_SLASH = 8;
    private static final int AXIS = 36;
    private static final int LPAR = 203;
    private static final int DOT = 205;
    private static final int PREFIX = 208;
    private static final int RSQB = 211;

    public int currentToken = EOF;
    public String currentTokenValue = null;
    public int currentTokenStartOffset = 0;
    public int languageLevel = 31;
    private int state = 0;

    private String input;
    private int inputOffset;
    private int inputLength;
    // The token read ahead by lookAhead(), taken by the next call of next(); -1 when none.
    private int nextToken = -1;
    private String nextTokenValue;
    private int nextTokenStartOffset;

    public void tokenize(String input, int start, int end) throws XPathException {
        this.input = input;
        this.inputOffset = start;
        this.inputLength = end < 0 ? input.length() : end;
        this.nextToken = -1;
        next();
    }

    public void next() throws XPathException {
        lookAhead();
        currentToken = nextToken;
        currentTokenValue = nextTokenValue;
        currentTokenStartOffset = nextTokenStartOffset;
        nextToken = -1;
    }

    /** Reads the token after the current one, unless it has been read already. */
    public void lookAhead() throws XPathException {
        if (nextToken >= 0) {
            return;
        }
        while (inputOffset < inputLength && Character.isWhitespace(input.charAt(inputOffset))) {
            inputOffset++;
        }
        nextTokenStartOffset = inputOffset;
        nextTokenValue = null;
        if (inputOffset >= inputLength) {
            nextToken = EOF;
            return;
        }
        char c = input.charAt(inputOffset++);
        switch (c) {
            case '/':
                if (inputOffset < inputLength && input.charAt(inputOffset) == '/') {
                    inputOffset++;
                    nextToken = SLASH_SLASH;
                } else {
                    nextToken = SLASH_TOKEN;
                }
                return;
            case '.':
                // A single "." is the only form read here: ".." gives two DOT tokens and ".5"
                // fails on the digit, whereas the engine reads them as one token and a number.
                nextToken = DOT;
                return;
            case '@':
                nextToken = AT;
                return;
            case '|':
                nextToken = Token.UNION;
                nextTokenValue = "|";
                return;
            case '*':
                nextToken = Token.STAR;
                return;
            case '(':
                nextToken = LPAR;
                return;
            case ')':
                nextToken = Token.RPAR;
                return;
            case '[':
                nextToken = Token.LSQB;
                return;
            case ']':
                nextToken = RSQB;
                return;
            default:
                break;
        }
        // Any other character, such as "=" or a quote, throws here, whereas the engine's tokenizer
        // reads the full XPath token set.
        if (!isNameChar(c, true)) {
            throw new XPathException("Unexpected character '" + c + "' in expression", "XPST0003");
        }
        int begin = inputOffset - 1;
        while (inputOffset < inputLength && isNameChar(input.charAt(inputOffset), false)) {
            inputOffset++;
        }
        String name = input.substring(begin, inputOffset);
        if (inputOffset + 1 < inputLength && input.charAt(inputOffset) == ':') {
            char after = input.charAt(inputOffset + 1);
            if (after == '*') {
                inputOffset += 2;
                nextToken = PREFIX;
                nextTokenValue = name;
                return;
            }
            if (isNameChar(after, true)) {
                inputOffset++;
                while (inputOffset < inputLength && isNameChar(input.charAt(inputOffset), false)) {
                    inputOffset++;
                }
                nextToken = Token.NAME;
                nextTokenValue = input.substring(begin, inputOffset);
                return;
            }
        }
        int p = inputOffset;
        while (p < inputLength && Character.isWhitespace(input.charAt(p))) {
            p++;
        }
        if (p + 1 < inputLength && input.charAt(p) == ':' && input.charAt(p + 1) == ':') {
            inputOffset = p + 2;
            nextToken = AXIS;
            nextTokenValue = name;
            return;
        }
        // "union" after an operand is the operator, else a name
        boolean afterOperand = currentToken == Token.NAME || currentToken == Token.STAR || currentToken == PREFIX
                || currentToken == DOT || currentToken == Token.RPAR || currentToken == RSQB;
        nextToken = name.equals("union") && afterOperand ? Token.UNION : Token.NAME;
        nextTokenValue = name;
    }

    private static boolean isNameChar(char c, boolean first) {
        if (Character.isLetter(c) || c == '_') {
            return true;
        }
        return !first && (Character.isDigit(c) || c == '-' || c == '.' || c == '\u00B7');
    }

    public void setState(int state) {
        // The state is only stored: this lexer never reads it, while the engine's tokenizer reads
        // input differently by state.
        this.state = state;
    }
}
