package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming support for the context item expression ".": its posture is that of the context item,
 * and it is motionless. In a stream it selects the node at which the watch is anchored.
 */
public class ContextItemExprAdjunct extends TransmissionAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // The posture passes through unchanged. Evaluating "." never moves through the input.
        return new PostureAndSweep(contextInfo.getContextItemPosture(), Sweep.MOTIONLESS);
    }

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        // Matches only the anchor node, so the expression selects the node at which the watch
        // starts.
        return AnchorPattern.getInstance();
    }

    @Override
    public Trigger makeTransmissionFlow(WatchManager watchManager, Expression exp, ItemFeed out, XPathContext context)
            throws XPathException {
        // The trigger fires on the anchor node and passes it straight to the result feed.
        return new Trigger(AnchorPattern.getInstance(), makeItemFeed(watchManager, out, context), context);
    }

    /**
     * The selected node is the value of the expression, so it goes straight to the result feed.
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) {
        return out;
    }
}
