package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming support for the empty() function: false is known as soon as the first item arrives,
 * after which the reading of the input is terminated.
 */
public class EmptyStreamer extends InspectionAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Reuses the exists() feed with whenFound false: the first item yields false, and an input
        // that ends with no item yields true.
        return new ExistsStreamer.ExistenceFeed(getExpression(), out, context, false);
    }
}
