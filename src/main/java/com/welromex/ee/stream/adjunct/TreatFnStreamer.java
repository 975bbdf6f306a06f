package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming support for the internal treat function: its value is its first argument, unchanged
 * (the type checks are made by the checkers that the compiler places round it), so the items of
 * the argument are transmitted as they arrive.
 */
public class TreatFnStreamer extends FilteringAdjunct {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only the first argument is passed through. Any other argument uses the default feed
        // maker.
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) {
        // No item is dropped or changed.
        return new FilteringFeed.TransparentFilter();
    }
}
