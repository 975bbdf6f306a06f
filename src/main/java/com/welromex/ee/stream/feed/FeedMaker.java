package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A factory for the ItemFeed that evaluates a streamed expression at run-time, given the feed
 * that is to receive its results.
 */
public interface FeedMaker {

    /**
     * Make the feed
     *
     * @param watchManager the watch manager handling the streamed input
     * @param out          the feed that receives the results
     * @param context      the dynamic context
     * @return the new feed
     * @throws XPathException if an error occurs
     */
    ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException;
}
