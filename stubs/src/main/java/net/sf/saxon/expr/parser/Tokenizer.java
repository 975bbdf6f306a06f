// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.trans.XPathException;

/**
 * Holds the tokenizer's current state, which the project's parser code reads. The lexical
 * analysis itself is not in the stand-in.
 */
public class Tokenizer {

    public int currentToken = 0;
    public String currentTokenValue = null;
    public int currentTokenStartOffset = 0;
    public int languageLevel = 31;
    private int state = 0;

    public void tokenize(String input, int start, int end) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public void next() throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public void lookAhead() throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public void setState(int state) {
        this.state = state;
    }
}
