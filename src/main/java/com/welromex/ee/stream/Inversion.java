package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * The inverted form of a streamable expression: instead of the expression pulling its operands,
 * the streamed input is pushed up through it. The inversion is a route from the expression down
 * to its consuming leaf: a list of push actions, one for each expression on the path (from the
 * top one down), each making the feed that evaluates that expression given the items of its
 * streamed operand, and at the bottom the maker of the watch that selects the streamed nodes.
 * At run-time {@link #getWatch} builds the chain of feeds and the watch that drives it.
 */
public class Inversion {

    /**
     * One stage of the route: the making of the feed for one expression
     */
    public static class PushAction {
        /**
         * Makes the feed that evaluates the expression, given the items of its streamed operand
         */
        public FeedMaker feedMaker;
        /**
         * How the items are pushed: 16 means through the ItemFeed made by the feed maker
         */
        public int pushMethod;
        /**
         * The position (counting from 0) of the streamed operand among the operands of the
         * expression
         */
        public int streamingChildSequence;
    }

    private List<PushAction> actions = new ArrayList<>();
    private WatchMaker watchMaker;

    /**
     * Invert an expression
     *
     * @param exp         the expression, whose sweep must be consuming
     * @param forGrouping true if the expression is used for grouping (as the body of a
     *                    for-each-group)
     * @return the inversion
     * @throws XPathException if the expression cannot be inverted, that is, it is not streamable
     */
    public static Inversion invertExpression(Expression exp, boolean forGrouping) throws XPathException {
        Inversion inversion = new Inversion();
        Expression current = exp;
        while (true) {
            // An adjunct is made for each expression on the path. The first one that can supply a
            // watch maker marks the consuming leaf, and the descent stops there.
            StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(current.getConfiguration(), current);
            WatchMaker wm = adjunct.getWatchMaker(forGrouping);
            // The loop ends only here or at the error below; each other pass moves one level down,
            // through the consuming operand.
            if (wm != null) {
                inversion.watchMaker = wm;
                return inversion;
            }
            Operand consuming = Streamability.getConsumingOperand(current);
            if (consuming == null) {
                throw new XPathException("Cannot stream the expression {" + current.toShortString() +
                        "}: no consuming operand was found", "XTSE3430", current.getLocation());
            }
            // Operands are compared by identity, so arg counts the operands before the consuming
            // one. For example, a consuming third operand gives 2.
            int arg = 0;
            for (Operand o : current.operands()) {
                if (o == consuming) {
                    break;
                }
                arg++;
            }
            // the operand's child is taken first: the feed maker may wrap it in the operand
            Expression child = consuming.getChildExpression();
            PushAction action = new PushAction();
            action.feedMaker = adjunct.getFeedMaker(arg);
            action.pushMethod = 16;
            action.streamingChildSequence = arg;
            // Actions are appended from the top expression downwards, so index 0 is always the
            // outermost expression.
            inversion.actions.add(action);
            current = child;
        }
    }

    /**
     * Make a copy of this inversion, which can be extended without changing the original
     *
     * @return the copy
     */
    public Inversion copy() {
        Inversion copy = new Inversion();
        // A new list is made so that prepend() on the copy leaves this route unchanged. The
        // PushAction objects and the watch maker are shared, not copied.
        copy.actions = new ArrayList<>(actions);
        copy.watchMaker = watchMaker;
        return copy;
    }

    /**
     * Add a push action at the top of the route, so that it receives the results of the
     * inverted expression
     *
     * @param action the push action
     */
    public void prepend(PushAction action) {
        // At index 0 its feed is made first in getWatch, so it writes directly to the outer feed.
        actions.add(0, action);
    }

    /**
     * Build the chain of feeds for the route, and the watch that drives it
     *
     * @param watchManager the watch manager with which the watch will be registered
     * @param out          the feed that receives the value of the inverted expression
     * @param context      the dynamic context
     * @return the watch; its action is the bottom feed of the chain
     * @throws XPathException if an error occurs
     */
    public Trigger getWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Feeds are made from the top down, each writing to the one made before it. For a route
        // [A, B]: A's feed writes to out, B's feed writes to A's, and the watch drives B's.
        ItemFeed feed = out;
        for (PushAction action : actions) {
            feed = action.feedMaker.makeItemFeed(watchManager, feed, context);
        }
        return watchMaker.makeWatch(watchManager, feed, context);
    }
}
