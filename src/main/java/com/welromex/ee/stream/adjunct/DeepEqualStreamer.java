package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.BooleanValue;

/**
 * Streaming support for the deep-equal() function, where one of the two sequences is streamed:
 * the other sequence is evaluated first, and each streamed item (a streamed node is copied as its
 * events arrive) is compared with the item at the same position as soon as it is complete. The
 * answer false is delivered at the first difference, after which the input is no longer read.
 */
public class DeepEqualStreamer extends StreamingAdjunct {

    @Override
    public FeedMaker getFeedMaker(final int arg) throws XPathException {
        // Only arguments 0 and 1 are the compared sequences. Any further argument, such as a
        // collation, is evaluated in the ordinary way.
        if (arg > 1) {
            return getDefaultFeedMaker(arg);
        }
        // arg, 0 or 1, is the streamed sequence. The feed reads the other one in full.
        return (watchManager, out, context) -> new DeepEqualFeed((SystemFunctionCall) getExpression(), arg, out, context);
    }

    private static class DeepEqualFeed extends ItemFeed {

        private final int streamedArg;
        private GroundedValue other;
        private int position;
        private boolean done;
        /**
         * A stack, so that a selected node starting inside another node's copy gets its own
         * builder, and the inner copy finishes first.
         */
        private final Deque<TinyBuilder> builders = new ArrayDeque<>();

        DeepEqualFeed(SystemFunctionCall call, int streamedArg, ItemFeed result, XPathContext context) {
            super(call, result, context);
            this.streamedArg = streamedArg;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            position = 0;
            done = false;
            // 1 - streamedArg picks the other sequence: 0 gives 1, and 1 gives 0. It is
            // materialized on open so that each streamed item can be compared by position.
            other = ((SystemFunctionCall) getExpression()).getArg(1 - streamedArg).iterate(getContext()).materialize();
        }

        @Override
        public void append(Item item) throws XPathException {
            if (done || hasFailed()) {
                return;
            }
            SystemFunctionCall call = (SystemFunctionCall) getExpression();
            // A streamed item beyond the end of the other sequence has no counterpart, which makes
            // the answer false.
            Item counterpart = position < other.getLength() ? other.itemAt(position) : null;
            position++;
            try {
                // The items are compared by calling the function on the pair, with any collation.
                Sequence[] args = new Sequence[call.getArity()];
                args[streamedArg] = item;
                args[1 - streamedArg] = counterpart;
                // Arguments from index 2 onwards are evaluated again for each item.
                for (int i = 2; i < args.length; i++) {
                    args[i] = call.getArg(i).iterate(getContext()).materialize();
                }
                if (counterpart == null ||
                        !((BooleanValue) call.getTargetFunction().call(getContext(), args).head()).getBooleanValue()) {
                    deliver(false);
                    // Once the answer is false, the rest of the stream is not needed, so reading
                    // stops.
                    getTerminator().terminate();
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
            TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
            builders.push(builder);
            return builder;
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            // The completed copy is compared like any other item.
            append(builders.pop().getCurrentRoot());
        }

        private void deliver(boolean answer) throws XPathException {
            // The answer is delivered once. Later calls, including close after an early false, do
            // nothing.
            if (!done && !hasFailed()) {
                done = true;
                getNextOutputter().append(BooleanValue.get(answer));
                super.close();
            }
        }

        @Override
        public void close() throws XPathException {
            // If every item matched, the answer depends only on length. For example, 3 streamed
            // items against 4 others gives false.
            deliver(position == other.getLength());
        }
    }
}
