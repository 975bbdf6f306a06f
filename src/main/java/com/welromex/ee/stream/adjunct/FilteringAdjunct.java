/*
 * Gives filtering adjuncts a common feed, so each subclass supplies only a per-item filter, and
 * makeItemFeed wraps that filter with the downstream feed in a FilteringFeed. makeFilter runs once
 * for each feed made, with that feed's context and output.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public abstract class FilteringAdjunct extends TransmissionAdjunct implements FeedMaker {

    public abstract FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException;

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        FilteringFeed.Filter filter = makeFilter(context, out);
        return new FilteringFeed(out, context, filter);
    }
}
