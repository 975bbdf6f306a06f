package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A factory for the Watch that a streamed expression registers at run-time, to select the nodes
 * that it processes and to send the results to a given ItemFeed.
 */
public interface WatchMaker {

    /**
     * Make the watch
     *
     * @param watchManager the watch manager with which the watch will be registered
     * @param out          the feed that receives the results
     * @param context      the dynamic context
     * @return the new watch, a trigger that passes the selected nodes to a feed
     * @throws XPathException if an error occurs
     */
    Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException;
}
