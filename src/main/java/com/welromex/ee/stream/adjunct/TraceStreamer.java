package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Trace;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * Streaming adjunct for a trace call: selected items and node events pass through unchanged, and
 * each one also raises a trace message built from a per-feed prefix and the trace label.
 */
public class TraceStreamer extends TransmissionAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only operand 0, the traced value, is streamed through this adjunct; any other operand
        // falls back to the inherited handling.
        return arg == 0 ? this : super.getFeedMaker(arg);
    }

    /**
     * Make an ItemFeed to handle the operation of this construct
     *
     * @param watchManager The watch manager to which the expression will be attached
     * @param out          the ItemFeed for passing the trace events on to
     * @return the consuming ItemFeed inserted into the pipeline
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new TraceFeed((SystemFunctionCall) getExpression(), out, context);
    }

    /**
     * Keeps one pushed node per open selected parent node, so every end event can report the same
     * node kind as its matching start event.
     */
    private static class TraceFeed extends ItemFeed {
        String label;
        String seq;
        Stack<FleetingParentNode> stack = new Stack<FleetingParentNode>();

        public TraceFeed(SystemFunctionCall exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
            // The static counter goes up once per feed constructed, so each feed gets its own
            // prefix, for example "trace 0: ", then "trace 1: ". It is shared across all feeds and
            // has no synchronisation.
            seq = "trace " + sequenceNr++ + ": ";
        }

        /**
         * Process the event that signals the start of the stream
         *
         * @param terminator
         */
        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SystemFunctionCall fnc = (SystemFunctionCall) getExpression();
            Trace function = (Trace) fnc.getTargetFunction();
            // The label is evaluated once, at open time, from argument 1. Any emit before open
            // would print a null label.
            this.label = fnc.getArg(1).evaluateItem(getContext()).getStringValue();
            emit("open", null);
        }

        /**
         * Process an item
         *
         * @param item the item
         */
        @Override
        public void append(Item item) throws XPathException {
            emit("item", item);
            // The trace message is written before the item is forwarded, so it comes ahead of any
            // downstream effect of that item.
            getNextOutputter().append(item);
        }

        /**
         * Process the event that signals the end of the stream
         */
        @Override
        public void close() throws XPathException {
            emit("close", null);
            getNextOutputter().close();
        }

        /**
         * Process an event that maps to a node in the underlying document. Dispatch the event to the result
         * consumer. In some cases this happens speculatively; provision needs to be made for backtracking
         * if the triggering event needs to be rolled back. This can be achieved by buffering of some kind,
         * or by maintaining sufficient navigation state that the input positions can be revisited.
         *
         * @param node the node id of the node in question
         * @return the Receiver to which subsequent events for the subtree of this node
         *         must be sent
         */
        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            if (node.getNodeKind() == Type.DOCUMENT) {
                emit("startDocument", node);
            } else {
                emit("startElement", node);
            }
            // Must be pushed before forwarding, because endSelectedParentNode pops it. Start and
            // end calls must stay balanced, or pop throws on an empty stack.
            stack.push(node);
            return getResult().startSelectedParentNode(node, locationId);
        }

        /**
         * End the subtree of an element node previously selected this way
         */
        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            // Pops the node pushed by the matching start event, so nested elements are reported
            // innermost first.
            FleetingParentNode node = stack.pop();
            if (node.getNodeKind() == Type.DOCUMENT) {
                emit("endDocument", node);
            } else {
                emit("endElement", node);
            }
            getResult().endSelectedParentNode(locationId);
        }

        /**
         * When the controller is tracing, the message goes to the trace listener. Otherwise it
         * goes to the trace-function destination, and it is dropped silently if that destination
         * is null.
         */
        private void emit(String phase, Item val) {
            String message = seq + label + ": " + phase;
            Controller controller = getContext().getController();
            if (controller.isTracing()) {
                SystemFunctionCall fnc = (SystemFunctionCall) getExpression();
                Trace function = (Trace) fnc.getTargetFunction();
                function.notifyListener(message, val, getContext());
            } else {
                Logger out = controller.getTraceFunctionDestination();
                if (out != null) {
                    Trace.traceItem(val, message, out);
                }
            }
        }
    }

    public static int sequenceNr = 0;
}
