/*
 * Gives streaming support to an expression whose streamability is always reported as grounded and
 * motionless and whose streaming pattern is the anchor pattern. The transmission flow wraps the
 * item feed in a trigger on that same anchor pattern. When the expression's posture is grounded,
 * items go through a buffering feed that keeps them all until close, then opens the downstream
 * feed and replays them in arrival order. For any other posture the downstream feed is returned
 * unchanged, so items pass straight through.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class CurrentMergeGroupStreamer extends TransmissionAdjunct {
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return AnchorPattern.getInstance();
    }

    @Override
    public Trigger makeTransmissionFlow(WatchManager watchManager, Expression exp, ItemFeed out, XPathContext context)
            throws XPathException {
        Pattern selection = AnchorPattern.getInstance();
        return new Trigger(selection, makeItemFeed(watchManager, out, context), context);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Only a grounded expression gets the buffering feed; any other posture hands back the
        // supplied feed itself.
        if (Streamability.getPosture(getExpression()) == Posture.GROUNDED) {
            return new GroupingFeed(out, context);
        } else {
            return out;
        }
    }

    private class GroupingFeed extends ItemFeed {
        /**
         * Filled by append and emptied only by replay at close; a new list is made on each open.
         */
        private List<Item> group;

        public GroupingFeed(ItemFeed out, XPathContext context) {
            super(out, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            // This open only creates the list and does not call the superclass open or open the
            // downstream feed.
            group = new ArrayList<>();
        }

        @Override
        public void append(Item item) throws XPathException {
            // Every item is collected and forwarded in close().
            group.add(item);
        }

        @Override
        public void close() throws XPathException {
            // The downstream feed is opened only at close, so it receives nothing unless close
            // runs.
            getResult().open(getTerminator());
            // Items are forwarded in the order they were appended, then the downstream output is
            // closed.
            for (Item item : group) getNextOutputter().append(item);
            getNextOutputter().close();
        }
    }
}
