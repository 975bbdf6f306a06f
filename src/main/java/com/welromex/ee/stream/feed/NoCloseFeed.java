package com.welromex.ee.stream.feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that passes everything to its result feed except the closing: it is used where the
 * result feed is closed by other means, once all the input that it is to receive has arrived.
 */
public class NoCloseFeed extends ItemFeed {

    public NoCloseFeed(ItemFeed result, XPathContext context) {
        super(result, context);
    }

    /**
     * Calling super.close() here would close the result feed a second time, after it has been
     * closed by other means.
     */
    @Override
    public void close() throws XPathException {
        // the result feed is not closed
    }
}
