package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Streaming support for the exists() function: the answer is known as soon as the first item
 * arrives, after which the reading of the input is terminated.
 */
public class ExistsStreamer extends InspectionAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ExistenceFeed(getExpression(), out, context, true);
    }

    /**
     * Delivers whether the input is non-empty (for exists()) or empty (for empty()).
     */
    static class ExistenceFeed extends ItemFeed {

        private final boolean whenFound;
        private boolean done;

        ExistenceFeed(Expression exp, ItemFeed result, XPathContext context, boolean whenFound) {
            super(exp, result, context);
            this.whenFound = whenFound;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // Reset on each open, so a reopened feed can deliver an answer again.
            done = false;
        }

        private void found() throws XPathException {
            // The answer is delivered at most once. Later items, and the close that follows
            // termination, then do nothing.
            if (!done && !hasFailed()) {
                done = true;
                getNextOutputter().append(BooleanValue.get(whenFound));
                super.close();
                // Reading of the input stops, since no later item can change the answer.
                getTerminator().terminate();
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            found();
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            found();
            // No receiver is returned, because the content of the node cannot change the answer.
            return null;
        }

        @Override
        public void endSelectedParentNode(Location locationId) {
        }

        @Override
        public void close() throws XPathException {
            // Reached with done still false only if no item arrived. It delivers the opposite of
            // whenFound, so exists() gives false and empty() gives true.
            if (!done && !hasFailed()) {
                done = true;
                getNextOutputter().append(BooleanValue.get(!whenFound));
                super.close();
            }
        }
    }
}
