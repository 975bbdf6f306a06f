package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that passes everything to its result feed except the opening: it is used where the
 * result feed has already been opened, so that it is not opened a second time.
 */
public class NoOpenFeed extends ItemFeed {

    public NoOpenFeed(ItemFeed result, XPathContext context) {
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
}
