/*
 * Streams boolean() through a BooleanFnFeed.Positive, which reduces the streamed argument to its
 * effective boolean value and sends that value on to out.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming support for the boolean() function
 */

public class BooleanFnStreamer extends InspectionAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new BooleanFnFeed.Positive(getExpression(), out, context);
    }
}
