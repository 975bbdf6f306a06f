package com.welromex.ee.stream.watch;

import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;

/**
 * A Terminator is passed to a feed or watch when it is opened. A feed that needs no more of the
 * streamed input (for example, exists() once it has seen one item) calls {@link #terminate()},
 * which stops the parsing of the input: the watch manager then closes all the watches that are
 * still active.
 */
public class Terminator {

    /**
     * Terminator holds no state, so one shared instance can serve every feed and watch.
     */
    private static final Terminator THE_INSTANCE = new Terminator();

    public static Terminator getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Stop reading the streamed input
     *
     * @throws XPathException always: a QuitParsingException, which unwinds the parse
     */
    public void terminate() throws XPathException {
        // This never returns normally: code after a call to terminate() is not reached, because
        // the thrown exception is what stops the parse.
        throw new QuitParsingException();
    }
}
