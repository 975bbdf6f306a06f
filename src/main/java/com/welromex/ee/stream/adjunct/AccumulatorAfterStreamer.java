/*
 * Streams accumulator-after() as an inspection of the context node. The feed discards items and
 * evaluates the expression only when the selected parent node ends, once the whole subtree has
 * been read.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming implementation of the accumulator-after() function.
 */
public class AccumulatorAfterStreamer extends InspectionAdjunct implements FeedMaker {

    /**
     * The context item is the operand being inspected, since the function reads the accumulator
     * value at the current node.
     */
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        return getInspectionWatchMaker(getExpression(), new ContextItemExpression(), forGrouping);
    }

    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        return new ItemFeed(getExpression(), out, context) {
            @Override
            public void append(Item item) throws XPathException {
                // no-op
            }

            @Override
            public void endSelectedParentNode(Location locationId) throws XPathException {
                // Evaluation is deferred to the end of the node, and the resulting items are sent
                // to this feed's result.
                processItems(getExpression().iterate(getContext()), getResult());
            }
        };
    }

}
