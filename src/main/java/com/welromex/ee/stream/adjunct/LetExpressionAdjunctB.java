package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * An expression adjunct for a let expression whose action is evaluated in streaming mode.
 *
 * The action expression is inverted using
 * {@link com.welromex.ee.stream.Inversion#invertExpression(net.sf.saxon.expr.Expression, boolean)},
 * and a push action is prepended to the resulting route. When its feed is opened, this push action
 * evaluates the variable and binds it in the local stack frame of the XPathContext, and then passes
 * the streamed events on unchanged.
 *
 * The result is that anything executed inside the action sees the variable already set up in the local stack frame.
 */
public class LetExpressionAdjunctB extends TransmissionAdjunct {


    public LetExpressionAdjunctB() {}

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {

        Expression action = ((LetExpression) getExpression()).getAction();

        // Here the action is inverted, not the binding; the binding is evaluated eagerly when the
        // feed opens.
        Inversion ie = Inversion.invertExpression(action, forGrouping);
        final Inversion route = ie.copy();
        final Inversion.PushAction letAction = new Inversion.PushAction();
        letAction.feedMaker = new FeedMaker() {
            @Override
            public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                return LetExpressionAdjunctB.this.makeItemFeed(watchManager, out, context);
            }
        };
        letAction.pushMethod = 16;
        letAction.streamingChildSequence = 0;

        route.prepend(letAction);
        return new WatchMaker() {
            @Override
            public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                return route.getWatch(watchManager, out, context);
            }
        };

    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), out, context) {
            // The context is taken once at construction, and the same object is used both for
            // evaluating the variable and for binding it.
            private XPathContext context;

            {
                context = getContext();
            }

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
                // An evaluation error is passed to dynamicError rather than thrown; after that
                // hasFailed() is true and every later event is dropped.
                try {
                    Sequence value = ((LetExpression) getExpression()).eval(context);
                    context.setLocalVariable(((LetExpression) getExpression()).getLocalSlotNumber(), value);
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }

            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                // After a failure null is returned, so the caller gets no receiver for the node's
                // content.
                if (!hasFailed()) {
                    return getResult().startSelectedParentNode(node, locationId);
                } else {
                    return null;
                }
            }

            @Override
            public void append(Item item) throws XPathException {
                if (!hasFailed()) {
                    getNextOutputter().append(item);
                }
            }

            @Override
            public void endSelectedParentNode(Location locationId) throws XPathException {
                if (!hasFailed()) {
                    getResult().endSelectedParentNode(locationId);
                }
            }
        };
    }


}
