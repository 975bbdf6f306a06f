package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Shared base class for adjuncts that need to run a sub-expression on the basis of
 * the input nodes selected by the consuming operand, and then compose the results
 * of this computation in another way.
 */

public abstract class ComposingAdjunct extends StreamingAdjunct {

    /**
     * Construct a composing action to perform after the sub-expression has
     * been evaluated.
     *
     * @param watchManager       the dispatcher of streaming actions
     * @param outer              the action to be performed on the composed result
     * @param context            the evaluation context
     * @return the action to be performed after evaluating the sub-expression.
     */

    public abstract ItemFeed makeComposingAction(WatchManager watchManager, ItemFeed outer, XPathContext context);


    /**
     * Make a WatchMaker for the consuming operand, whose output is passed to the composing action.
     *
     * @param forGrouping true if the selected items are to be filtered for grouping
     * @return the WatchMaker, or null if the consuming operand cannot be handled this way
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // Only the consuming operand is streamed. Its selected items are passed to the composing
        // action.
        Operand consumingChild = Streamability.getConsumingOperand(getExpression());
        Expression select = consumingChild == null ? null : consumingChild.getChildExpression();

        if (select == null) {
            return null;
        } else {
            // Passing null for failures means the reasons are not collected.
            Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
            if (selection != null) {
                return new WatchMaker() {
                    @Override
                    public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) {
                        PipelineConfiguration pipe = watchManager.getPipelineConfiguration();
                        ItemFeed action = makeComposingAction(watchManager, out, context);
                        Trigger watch = new Trigger(selection, action, context);
                        watch.setPipelineConfiguration(pipe);
                        return watch;
                    }
                };
            } else if (Streamability.getPosture(select).isIncremental()) {
                StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), select);
                if (adjunct instanceof TransmissionAdjunct) {
                    return new WatchMaker() {
                        @Override
                        public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                            ItemFeed action = makeComposingAction(watchManager, out, context);
                            return ((TransmissionAdjunct) adjunct).makeTransmissionFlow(watchManager, select, action, context);
                        }
                    };
                }
            }
            // The operand is neither a pattern nor a transmission adjunct with an incremental
            // posture, so no watch can be made.
            return null;
        }
    }

}
