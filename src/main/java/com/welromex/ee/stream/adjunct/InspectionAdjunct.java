package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Base class for the adjuncts of functions that inspect the items of their streamed argument
 * (for example boolean(), count() or exists()) without returning any streamed node: the items
 * selected by the argument are passed to the feed made by the subclass, which computes a grounded
 * result from them.
 */
public class InspectionAdjunct extends StreamingAdjunct {

    /**
     * The watch selects the items of the first argument of the function call.
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // Only a function call with at least one argument has an operand to inspect; any other
        // expression, or a call with no arguments, gets the inherited watch maker.
        Expression exp = getExpression();
        if (exp instanceof FunctionCall && ((FunctionCall) exp).getArity() > 0) {
            return getInspectionWatchMaker(exp, ((FunctionCall) exp).getArg(0), forGrouping);
        }
        return super.getWatchMaker(forGrouping);
    }

    /**
     * Make a WatchMaker whose watch selects the items of an operand, passing them to the feed
     * made by this adjunct (which must be a FeedMaker) for the expression
     *
     * @param exp         the inspecting expression
     * @param select      the operand whose items are inspected
     * @param forGrouping true if the watch is for an aggregate used in grouping
     * @return the WatchMaker, or null if the operand can neither be made into a pattern nor
     * streamed by a transmission adjunct
     * @throws XPathException if the expression cannot be streamed this way
     */
    protected WatchMaker getInspectionWatchMaker(Expression exp, Expression select, boolean forGrouping) throws XPathException {
        // The selected items must go to this adjunct's own feed, so a subclass that is not a
        // FeedMaker gets the inherited watch maker instead.
        if (!(this instanceof FeedMaker)) {
            return super.getWatchMaker(forGrouping);
        }
        final FeedMaker feedMaker = (FeedMaker) this;
        // First choice: if the operand can be turned into a pattern, a single Trigger matches the
        // selected nodes directly.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection != null) {
            return (watchManager, out, context) -> {
                // Each watch gets a fresh feed, so feed state from one evaluation is never shared
                // with another.
                Trigger watch = new Trigger(selection, feedMaker.makeItemFeed(watchManager, out, context), context);
                watch.setPipelineConfiguration(watchManager.getPipelineConfiguration());
                return watch;
            };
        }
        // Second choice: an operand whose posture is known and incremental may be streamed by its
        // own transmission adjunct, which passes its items on to this feed.
        PostureAndSweep ps = Streamability.getPostureAndSweepIfKnown(select);
        if (ps != null && ps.getPosture().isIncremental()) {
            final StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), select);
            if (sa instanceof TransmissionAdjunct) {
                return (watchManager, out, context) ->
                        ((TransmissionAdjunct) sa).makeTransmissionFlow(
                                watchManager, select, feedMaker.makeItemFeed(watchManager, out, context), context);
            }
        }
        // Null means the operand can be streamed neither as a pattern nor through a transmission
        // adjunct.
        return null;
    }

    /**
     * Only the first argument is inspected by this adjunct's own feed; other arguments use the
     * default feed makers.
     */
    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return arg == 0 ? super.getFeedMaker(arg) : getDefaultFeedMaker(arg);
    }
}
