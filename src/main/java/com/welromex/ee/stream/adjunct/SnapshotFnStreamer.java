/*
 * Streams snapshot() in three ways, and each builds a SnapshotFeed from the watch manager, output
 * feed and context. It can act as a composing action or as a plain item feed. It can also act as a
 * watch whose trigger fires on a pattern made from the function's first argument.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.SnapshotFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Support for streaming of the standard snapshot() function
 */
public class SnapshotFnStreamer extends ComposingAdjunct implements FeedMaker {
    
    @Override
    public ItemFeed makeComposingAction(WatchManager watchManager, ItemFeed out, XPathContext context) {
        return new SnapshotFeed(watchManager, out, context);
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) {
        final Expression select = ((SystemFunctionCall) getExpression()).getArg(0);
        final Pattern selection =
                StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        // The select expression may not convert to a streaming pattern; the method then returns
        // null instead of a watch maker.
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) {
                    // Each makeWatch call creates its own SnapshotFeed, so separate watches share
                    // no snapshot state.
                    SnapshotFeed actor = new SnapshotFeed(watchManager, out, context);
                    return new Trigger(selection, actor, context);
                }
            };
        }
        return null;
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Builds the same kind of feed as makeComposingAction, so both paths behave alike.
        return new SnapshotFeed(watchManager, out, context);
    }
}
