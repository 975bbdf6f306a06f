/*
 * Streams the next-iteration instruction. For each argument number it returns a fresh feed maker,
 * and that maker captures the number and passes it to every NextIterationFeed it creates.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NextIterationFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class NextIterationAdjunct extends StreamingAdjunct {

    public NextIterationAdjunct() {
    }

    @Override
    public FeedMaker getFeedMaker(final int arg) {
        return new FeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                return new NextIterationFeed(getExpression(), out, context, arg);
            }
        };
    }

}
