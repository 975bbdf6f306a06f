/*
 * Provides streaming support for an xsl:iterate instruction. computeStreamability first requires
 * the xsl:param initializers and the on-completion expression to be motionless, then applies the
 * xsl:for-each rules. getWatchMaker returns a factory that, for each streamed evaluation, creates
 * an IterateAction and attaches it either to a Trigger on a streaming pattern derived from the
 * select expression or to a transmission flow of that expression. makeItemFeed hands back a bare
 * IterateAction when the instruction is used as a feed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.IterateAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Compile-time image of the xsl:iterate instruction
 */
public class IterateAdjunct extends TransmissionAdjunct implements FeedMaker {

    public IterateAdjunct() {
    }

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {

        IterateInstr exp = (IterateInstr) getExpression();

        // The first check that fails returns the roaming, free-ranging result at once, so at most
        // one of these two reasons is added and the for-each analysis is then never run.
        PostureAndSweep initiallyPS = Streamability.getStreamability(exp.getInitiallyExp(), contextInfo, reasons);
        if (initiallyPS.getSweep() != Sweep.MOTIONLESS) {
            // reasons may be null when the caller does not want explanations; the result is the
            // same either way.
            if (reasons != null) {
                reasons.add("The xsl:param initializer is not motionless");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        PostureAndSweep finallyPS = Streamability.getStreamability(exp.getOnCompletion(), contextInfo, reasons);
        if (finallyPS.getSweep() != Sweep.MOTIONLESS) {
            if (reasons != null) {
                reasons.add("The xsl:on-completion expression is not motionless");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // Rest of logic is as for xsl:for-each

        return ForEachAdjunct.getStreamability(exp, contextInfo, reasons);

    }

    /**
     * Create a WatchMaker for streamed evaluation of the xsl:iterate instruction. The selected items
     * are matched either by a streaming pattern derived from the select expression, or, if no such
     * pattern exists, by a transmission flow of the select expression; each is passed to an IterateAction.
     * @return the WatchMaker, or null if the select expression is grounded
     * @param forGrouping set to true if grouping is permitted
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {

        Expression select = ((IterateInstr)getExpression()).getSelectExpression();
        Expression action = ((IterateInstr)getExpression()).getActionExpression();
        Configuration config = getConfiguration();

        // A grounded select gives no watch, so callers must handle a null WatchMaker.
        if (Streamability.getPosture(select) == Posture.GROUNDED) {
            return null;
        }

        final Inversion actionInversion;
        // Only a consuming action body is inverted; for any other sweep the IterateAction receives
        // a null inversion.
        if (Streamability.getSweep(action) == Sweep.CONSUMING) {
            actionInversion = Inversion.invertExpression(action, forGrouping);
        } else {
            actionInversion = null;
        }

        Pattern p = StreamingPatternMaker.makeStreamingPattern(select, config, null);
        final Pattern selectionPattern;

        // selectionPattern must be final so the anonymous WatchMaker can capture it; null means
        // the select expression has no streaming pattern and the transmission flow is used
        // instead.
        if (p != null) {
            selectionPattern = p;
        } else {
            selectionPattern = null;
        }

        // The adjunct is built even when a pattern exists; in the fallback branch it is cast to
        // TransmissionAdjunct, so that branch requires the select expression's adjunct to be one.
        final StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(config, select);
        final Expression selecExp = select;

        return new WatchMaker() {
            @Override
            public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                // A new IterateAction is made on each makeWatch call, so each watch holds its own
                // iteration state while all of them share the same actionInversion.
                IterateAction actor = new IterateAction(watchManager, getExpression(), out, context);
                actor.setInversion(actionInversion);
                if (selectionPattern != null) {
                    return new Trigger(selectionPattern, actor, context);
                } else {
                    return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, selecExp, actor, context);
                }
            }
        };
    }

    /**
     * This is the feed used when the instruction takes part in another route as a FeedMaker;
     * unlike getWatchMaker, it applies no inversion to the action.
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new IterateAction(watchManager, getExpression(), out, context);
    }

}
