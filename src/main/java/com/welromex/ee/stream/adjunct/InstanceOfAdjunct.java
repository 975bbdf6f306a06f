package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

/**
 * Streaming support for "E instance of T": each item of E is tested against the item type as it
 * arrives; the answer false is delivered as soon as an item fails (or one item too many arrives),
 * and the input is then no longer read.
 */
public class InstanceOfAdjunct extends InspectionAdjunct implements FeedMaker {

    /**
     * The operand inspected is the base expression, not a function argument, so the inherited
     * lookup of argument 0 does not apply.
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        return getInspectionWatchMaker(getExpression(), ((InstanceOfExpression) getExpression()).getBaseExpression(), forGrouping);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        final InstanceOfExpression exp = (InstanceOfExpression) getExpression();
        final TypeHierarchy th = context.getConfiguration().getTypeHierarchy();
        final int cardinality = exp.getRequiredCardinality();
        return new ItemFeed(exp, out, context) {
            private int count;
            private boolean done;

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
                // The state is reset on each open, so the feed can serve another evaluation.
                count = 0;
                done = false;
            }

            private void test(Item item) throws XPathException {
                // An item fails when it is the second item and the cardinality allows at most one,
                // or when it does not match the item type. For "E instance of xs:integer?", a
                // second integer gives count 2 and the answer false. Once done is set, count stops
                // changing.
                if (!done && (++count > 1 && !Cardinality.allowsMany(cardinality)
                        || !exp.getRequiredItemType().matches(item, th))) {
                    deliver(false);
                    // The answer cannot change, so the rest of the input is not read.
                    getTerminator().terminate();
                }
            }

            private void deliver(boolean answer) throws XPathException {
                // The done flag lets exactly one boolean out, whether it comes from test() or
                // close(); nothing is delivered after a failure.
                if (!done && !hasFailed()) {
                    done = true;
                    getNextOutputter().append(BooleanValue.get(answer));
                    // This is the inherited close, run once the answer has been written.
                    super.close();
                }
            }

            @Override
            public void append(Item item) throws XPathException {
                test(item);
            }

            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                test(node);
                // Only the node itself is tested; returning null means its content is not passed
                // on.
                return null;
            }

            @Override
            public void endSelectedParentNode(Location locationId) {
            }

            @Override
            public void close() throws XPathException {
                // Reaching close means every item matched. The answer is then true if at least one
                // item arrived or the type allows the empty sequence, so an empty E against
                // xs:integer+ gives false.
                deliver(count > 0 || Cardinality.allowsZero(cardinality));
            }
        };
    }
}
