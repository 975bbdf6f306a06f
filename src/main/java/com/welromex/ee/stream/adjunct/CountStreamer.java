package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

/**
 * Streaming support for the count() function: the items of the argument are counted as they
 * arrive, and the count is delivered when the input ends.
 */
public class CountStreamer extends InspectionAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), out, context) {
            private long count;

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
                // Reset on open, so a reopened feed does not add to an earlier count.
                count = 0;
            }

            @Override
            public void append(Item item) {
                // Only the number of items matters, so the item itself is dropped.
                count++;
            }

            /**
             * A selected node counts as one item; its content is not needed.
             */
            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
                count++;
                return null;
            }

            // Nothing to do, because the node was counted when it started.
            @Override
            public void endSelectedParentNode(Location locationId) {
            }

            @Override
            public void close() throws XPathException {
                // The total is known only at close, so it is delivered there. Empty input gives 0.
                // After an error, nothing is delivered.
                if (!hasFailed()) {
                    getNextOutputter().append(new Int64Value(count));
                    super.close();
                }
            }
        };
    }
}
