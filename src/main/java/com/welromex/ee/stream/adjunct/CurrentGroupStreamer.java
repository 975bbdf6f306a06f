package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Handles current-group() in streaming mode. Within an xsl:for-each-group whose population is
 * streamed, the items of the current group are the selected nodes, delivered one at a time as the
 * group is read: current-group() has the posture of the population, and consumes it. In the
 * stream it selects the node at which the group's watch is anchored.
 */
public class CurrentGroupStreamer extends TransmissionAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Expression e = getExpression().getParentExpression();
        // Walks out to the innermost enclosing xsl:for-each-group, whose group current-group()
        // returns.
        while (e != null && !(e instanceof ForEachGroup)) {
            e = e.getParentExpression();
        }
        // Outside any for-each-group there is no streamed group, so the result is grounded and
        // motionless.
        if (e == null) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        PostureAndSweep population = Streamability.getPostureAndSweepIfKnown(((ForEachGroup) e).getSelectExpression());
        // If the population's streamability is not yet known or is grounded, the group is not read
        // from the stream.
        if (population == null || population.getPosture() == Posture.GROUNDED) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        // Otherwise current-group() takes both the posture and the sweep of the population.
        return population;
    }

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return AnchorPattern.getInstance();
    }

    @Override
    public Trigger makeTransmissionFlow(WatchManager watchManager, Expression exp, ItemFeed out, XPathContext context)
            throws XPathException {
        // The trigger fires on the node at which the group's watch is anchored and passes it to
        // the result feed.
        return new Trigger(AnchorPattern.getInstance(), makeItemFeed(watchManager, out, context), context);
    }

    /**
     * The members of the group are the value of the expression, so they go straight to the
     * result feed.
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) {
        return out;
    }
}
