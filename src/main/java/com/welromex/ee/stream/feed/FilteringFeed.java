package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that passes on those of the items it receives that a {@link Filter} accepts. Each item,
 * and each selected parent node, has a position (counting from 1 since the feed was opened), which
 * the filter can use. Once the filter says that no later item can be accepted, the rest of the
 * input is ignored.
 */
public class FilteringFeed extends ItemFeed {

    /**
     * Decides which items are passed on
     */
    public interface Filter {
        /**
         * Test an item
         *
         * @param item     the item
         * @param position the position of the item in the input, counting from 1
         * @return 0 if the item is rejected, 1 if it is accepted, 2 if it is rejected and so are all
         * the items that follow it
         * @throws XPathException if the test fails
         */
        int matches(Item item, int position) throws XPathException;
    }

    /**
     * A filter that accepts every item
     */
    public static class TransparentFilter implements Filter {
        @Override
        public int matches(Item item, int position) {
            return 1;
        }
    }

    /**
     * A filter that rejects every item
     */
    public static class OpaqueFilter implements Filter {
        @Override
        public int matches(Item item, int position) {
            return 0;
        }
    }

    private final Filter filter;
    private int position;
    private boolean finished;
    /**
     * One entry is kept for each selected parent node that has started and not yet ended. An end
     * is forwarded only if the matching start was accepted.
     */
    private final Deque<Boolean> selected = new ArrayDeque<>();

    public FilteringFeed(ItemFeed result, XPathContext context, Filter filter) {
        super(result, context);
        this.filter = filter;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // Positions restart with each opening. Because of the pre-increment in test, the first
        // item gets position 1.
        position = 0;
        finished = false;
    }

    private boolean test(Item item) throws XPathException {
        // Once the feed is finished or has failed, the filter is no longer called, so position
        // stops advancing.
        if (finished || hasFailed()) {
            return false;
        }
        int verdict;
        try {
            verdict = filter.matches(item, ++position);
        } catch (XPathException e) {
            // The error goes down the chain and the item is rejected. It is thrown only if no
            // later feed handles it.
            dynamicError(e);
            return false;
        }
        // Verdict 2 rejects this item and every later one. Any value other than 1 counts as a
        // rejection.
        if (verdict == 2) {
            finished = true;
        }
        return verdict == 1;
    }

    @Override
    public void append(Item item) throws XPathException {
        if (test(item)) {
            getResult().append(item);
        }
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        boolean accepted = test(node);
        // An entry is pushed even for a rejected node, so that the pop in endSelectedParentNode
        // stays paired with this start.
        selected.push(accepted);
        return accepted ? getResult().startSelectedParentNode(node, locationId) : null;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // An end that has no recorded start is ignored, rather than failing on an empty stack.
        if (!selected.isEmpty() && selected.pop()) {
            getResult().endSelectedParentNode(locationId);
        }
    }
}
