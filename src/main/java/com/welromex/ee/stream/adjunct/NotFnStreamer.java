package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class NotFnStreamer extends InspectionAdjunct implements FeedMaker {

    /**
     * Make a feed that computes the negated effective boolean value of the argument
     */

    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Uses the effective-boolean-value feed with its result inverted. For example, an empty
        // argument yields true.
        return new BooleanFnFeed.Negative(getExpression(), out, context);
    }
}
