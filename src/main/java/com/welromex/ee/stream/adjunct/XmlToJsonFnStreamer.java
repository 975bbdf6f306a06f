package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Map;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.json.JsonReceiver;
import net.sf.saxon.ma.json.XMLToJsonFn;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Streams fn:xml-to-json by sending the events of the selected node to a JSON receiver, instead of
 * building the node first.
 */
public class XmlToJsonFnStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Construct and return a WatchMaker, a factory object that can be used at run-time to create a Watch.
     * This method is not called until run-time. The WatchMaker will be given information about the run-time
     * context, and its makeWatch() method will be called to create the Watch, which is then registered with
     * a Watch Manager. The null value may be returned to indicate that no Watch should be registered.
     *
     * @param forGrouping true if the watch to be created is for containing an aggregate expression used for grouping
     * @return a WatchMaker if this expression is required to create its own Watch. Return null if no Watch is to be
     *         created for this expression.
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        SystemFunctionCall instruction = (SystemFunctionCall) getExpression();
        Expression select = instruction.getArg(0);
        if (select instanceof CardinalityChecker) {
            // A cardinality check wrapped around the argument is removed so that the pattern is
            // made from the underlying selection. The one-node rule is then enforced in the feed.
            select = ((CardinalityChecker) select).getBaseExpression();
        }
        Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                    ToJsonAction action = new ToJsonAction(getExpression(), out, context);
                    return new Trigger(selection, action, context);
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ToJsonAction(getExpression(), out, context);
    }

    private static class ToJsonAction extends ItemFeed {

        private JsonReceiver receiver;
        private boolean indenting;
        private boolean foundOneNode;

        public ToJsonAction(Expression functionCall, ItemFeed out, XPathContext context) {
            super(functionCall, out, context);
        }

        /**
         * Process the event that signals the start of the stream
         *
         * @param terminator
         */
        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SystemFunctionCall exp = (SystemFunctionCall) getExpression();
            XMLToJsonFn target = (XMLToJsonFn) exp.getTargetFunction(getContext());
            if (exp.getArity() > 1) {
                MapItem suppliedOptions = (MapItem) exp.getArg(1).evaluateItem(getContext());
                Map<String, Sequence> options = target.getDetails().optionDetails.processSuppliedOptions(suppliedOptions, getContext());
                // The indent option is read only when an options map is supplied. Otherwise
                // indenting stays false.
                indenting = ((BooleanValue)options.get("indent").head()).getBooleanValue();
            }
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
            // A second selected node raises XPTY0004. Returning null sends the node's subtree
            // nowhere.
            if (foundOneNode) {
                XPathException err = new XPathException("Supplied argument to xml-to-json contains more than one node", "XPTY0004");
                dynamicError(err);
                return null;
            }
            foundOneNode = true;
            // JSON text is written to the next outputter's string receiver. The receiver is
            // returned so the node's subtree events drive it directly.
            receiver = new JsonReceiver(getPipelineConfiguration(), getNextOutputter().getStringReceiver(false));
            receiver.setIndenting(indenting);
            receiver.open();
            return receiver;
        }

        @Override
        public void append(Item item) throws XPathException {
            // Input reaches this feed only as node events, never as atomic items.
            throw new AssertionError();
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
        }

        @Override
        public void close() throws XPathException {
            // no receiver exists if no node was selected
            if (receiver != null) {
                // The receiver is closed here, not at the end of the node, so the string is
                // completed only once the stream closes.
                receiver.close();
            }
            super.close();
        }
    }
}
