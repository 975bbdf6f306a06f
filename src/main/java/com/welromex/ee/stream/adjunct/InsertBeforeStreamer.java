package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;

/**
 * Streaming support for the insert-before() function, where the target sequence is streamed: the
 * items of the target are passed on as they arrive, and the inserted items are written just
 * before the item at the insertion position (or at the end, if the target is shorter).
 */
public class InsertBeforeStreamer extends StreamingAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        final SystemFunctionCall call = (SystemFunctionCall) getExpression();
        return new ItemFeed(call, out, context) {
            private long insertAt;
            private long position;
            private boolean inserted;

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
                position = 0;
                inserted = false;
                // A position below 1 inserts at the start.
                insertAt = Math.max(1, ((IntegerValue) call.getArg(1).evaluateItem(getContext())).longValue());
            }

            private void next() throws XPathException {
                // Positions are 1-based and counted before the item is passed on, so the inserts
                // precede the item at insertAt. Inserting at 2 into (a, b, c) gives a, inserts, b,
                // c.
                if (++position == insertAt) {
                    insert();
                }
            }

            private void insert() throws XPathException {
                // Inserts are written at most once, whether triggered by position or by close.
                if (!inserted) {
                    inserted = true;
                    // The inserted items are evaluated only when they are reached, not on open.
                    processItems(call.getArg(2).iterate(getContext()), getNextOutputter());
                }
            }

            @Override
            public void append(Item item) throws XPathException {
                next();
                super.append(item);
            }

            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                next();
                // A selected parent node counts as one item of the target, like any other item.
                return super.startSelectedParentNode(node, locationId);
            }

            @Override
            public void close() throws XPathException {
                // A target shorter than insertAt gets the inserts at the end, and an empty target
                // gets only the inserts.
                insert();
                super.close();
            }
        };
    }
}
