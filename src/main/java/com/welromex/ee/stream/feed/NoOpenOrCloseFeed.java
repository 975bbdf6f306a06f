package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that passes items, selected nodes and events to its result feed, but neither opens nor
 * closes it: it is used where several sequences of items (for example, one for each selected node)
 * are written to a result feed whose opening and closing is governed by the containing
 * instruction.
 */
public class NoOpenOrCloseFeed extends ItemFeed {

    public NoOpenOrCloseFeed(ItemFeed result, XPathContext context) {
        super(result, context);
    }

    /**
     * Because super.open is not called, the terminator is not recorded, and getTerminator returns
     * null for this feed.
     */
    @Override
    public void open(Terminator terminator) throws XPathException {
        // the result feed is not opened
    }

    /**
     * The result feed must stay open across several sequences. Closing it here would end it after
     * the first one.
     */
    @Override
    public void close() throws XPathException {
        // the result feed is not closed
    }
}
