/*
 * Streams a square array constructor in which one member expression consumes the stream. The feed
 * evaluates the members before the consuming one on open. It collects every streamed item as the
 * consuming member's value. On close it evaluates the remaining members and emits a single array
 * with all members in their original order.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.arrays.SquareArrayConstructor;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class ArrayBlockAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Index of the consuming member, -1 until findConsumingArg has run; the current value is
     * passed back to it on each call.
     */
    private int consumingArg = -1;

    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }

    private static class SquareArrayFeed extends ItemFeed {

        int consumingArg;
        List<GroundedValue> members;
        List<Item> consumingMember = new ArrayList<>();

        public SquareArrayFeed(SquareArrayConstructor exp, int arg, ItemFeed result, XPathContext context) {
            super(exp, result, context);
            consumingArg = arg;
        }

        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SquareArrayConstructor block = (SquareArrayConstructor)getExpression();
            members = new ArrayList<>();
            // For [1, 2, $s/x, 4] with consumingArg 2, open evaluates operands 0 and 1 into
            // members, appended items become member 2, and close adds operand 3, giving four
            // members.
            for (int i = 0; i < consumingArg; i++) {
                List<Item> member = new ArrayList<>();
                Expression child = block.getOperanda().getOperand(i).getChildExpression();
                child.iterate(getContext()).forEachOrFail(member::add);
                members.add(SequenceExtent.makeSequenceExtent(member));
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            consumingMember.add(item);
        }

        /**
         * The consuming member is added before the later members are evaluated, so the member
         * order matches operand order. The array is then emitted and the next outputter is closed.
         */
        public void close() throws XPathException {
            members.add(SequenceExtent.makeSequenceExtent(consumingMember));
            SquareArrayConstructor block = (SquareArrayConstructor)getExpression();
            Outputter result = getNextOutputter();
            for (int i=consumingArg+1; i<block.getOperanda().getNumberOfOperands(); i++) {
                List<Item> member = new ArrayList<>();
                Expression child = block.getOperand(i).getChildExpression();
                child.iterate(getContext()).forEachOrFail(member::add);
                members.add(SequenceExtent.makeSequenceExtent(member));
            }
            ArrayItem resultArray = new SimpleArrayItem(members);
            result.append(resultArray);
            result.close();
        }
    }

    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        // Computed here as well as in getWatchMaker, so the feed has the index even when no watch
        // maker was requested first.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return new SquareArrayFeed((SquareArrayConstructor)getExpression(), consumingArg, out, context);
    }

}
