/*
 * Streams the content of trace expressions. TraceFeed sits between the streamed content and the
 * output, and when the controller is tracing it reports each item and each selected parent node to
 * the trace listener. open must run before the other feed methods, since it resolves the traced
 * child and the listener that append and the parent-node methods use.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Collections;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ComponentTracer;
import net.sf.saxon.expr.instruct.TraceExpression;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trace.Traceable;
import net.sf.saxon.trans.XPathException;

/**
 * Provide streaming support for trace-related instructions. The content of a trace() expression is
 * streamed, and the trace results are generated as items are pushed to this instruction.
 *
 */
public class TraceExprAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Argument 0 is fed through TraceFeed; any other argument uses the inherited feed maker.
     */
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return arg == 0 ? this : super.getFeedMaker(arg);
    }

    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new TraceFeed(getExpression(), out, context);
    }

    private static class TraceFeed extends ItemFeed {

        /**
         * Traced component, taken from the expression at open.
         */
        Traceable info;
        /**
         * Stays null when tracing is off, so the feed then just passes events through.
         */
        TraceListener listener;

        TraceFeed(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            Expression expr = getExpression();
            if (expr instanceof TraceExpression) {
                info = ((TraceExpression) expr).getChild();
            } else if (expr instanceof ComponentTracer) {
                info = ((ComponentTracer) expr).getChild();
            } else {
                // Only the two trace expression types are supported; any other expression fails at
                // open.
                throw new IllegalStateException();
            }
            if (getContext().getController().isTracing()) {
                listener = getContext().getController().getTraceListener();
            }
        }

        public void append(Item item) throws XPathException {
            if (listener != null) {
                // Each item is bracketed by enter and leave, with no extra properties passed.
                listener.enter(info, Collections.emptyMap(), getContext());
            }
            // Items go to the next outputter, while parent-node events go directly to the result
            // feed.
            getNextOutputter().append(item);
            if (listener != null) {
                listener.leave(info);
            }
        }

        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            if (listener != null) {
                // Enter is reported when a selected parent node starts and leave only when it
                // ends, so the listener sees the whole subtree as one traced unit.
                listener.enter(info, Collections.emptyMap(), getContext());
            }
            return getResult().startSelectedParentNode(node, locationId);
        }

        public void endSelectedParentNode(Location locationId) throws XPathException {
            if (listener != null) {
                listener.leave(info);
            }
            getResult().endSelectedParentNode(locationId);
        }
    }
}
