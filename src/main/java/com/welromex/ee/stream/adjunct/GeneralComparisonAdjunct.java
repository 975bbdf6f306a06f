package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.AtomicItemFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

/**
 * Streaming support for a general comparison such as price &gt; 10, one of whose operands is
 * streamed: the other operand is evaluated first, and each atomized item of the streamed operand is
 * compared with its values as it arrives. The answer true is delivered as soon as one comparison
 * succeeds, after which the input is no longer read; false is delivered at the end.
 */
public class GeneralComparisonAdjunct extends ComposingAdjunct {

    /**
     * Starts at -1 and holds the result of the last findConsumingArg call, which is passed back to
     * it.
     */
    private int consumingArg = -1;

    @Override
    public ItemFeed makeComposingAction(WatchManager watchManager, ItemFeed outer, XPathContext context) {
        try {
            consumingArg = findConsumingArg(getExpression(), consumingArg);
        } catch (XPathException e) {
            throw new AssertionError(e);
        }
        return new ComparisonFeed((GeneralComparison) getExpression(), consumingArg, outer, context);
    }

    @Override
    public FeedMaker getFeedMaker(final int arg) throws XPathException {
        return (watchManager, out, context) -> new ComparisonFeed((GeneralComparison) getExpression(), arg, out, context);
    }

    private static class ComparisonFeed extends AtomicItemFeed {

        private final int streamedArg;
        private List<AtomicValue> others;
        private boolean done;

        public ComparisonFeed(GeneralComparison exp, int streamedArg, ItemFeed result, XPathContext context) {
            super(exp, result, context);
            this.streamedArg = streamedArg;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            done = false;
            others = new ArrayList<>();
            GeneralComparison exp = (GeneralComparison) getExpression();
            try {
                // This is the operand that is not streamed: the right one when the left (argument
                // 0) is streamed, otherwise the left.
                SequenceIterator iter = (streamedArg == 0 ? exp.getRhsExpression() : exp.getLhsExpression()).iterate(getContext());
                Item item;
                while ((item = iter.next()) != null) {
                    // Items are cast to AtomicValue, so this operand must already yield atomic
                    // values.
                    others.add((AtomicValue) item);
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            if (done || hasFailed()) {
                return;
            }
            GeneralComparison exp = (GeneralComparison) getExpression();
            AtomicValue value = (AtomicValue) item;
            try {
                for (AtomicValue other : others) {
                    // Operands keep their written order, so asymmetric operators compare the right
                    // way round. For $x &lt; 10 with $x streamed, an item 12 is tested as 12 &lt;
                    // 10.
                    boolean match = streamedArg == 0
                            ? GeneralComparison.compare(value, exp.getSingletonOperator(), other, exp.getAtomicComparer(),
                                                        false, getContext(), exp.getRetainedStaticContext())
                            : GeneralComparison.compare(other, exp.getSingletonOperator(), value, exp.getAtomicComparer(),
                                                        false, getContext(), exp.getRetainedStaticContext());
                    if (match) {
                        // The first match settles the answer. Remaining values of others and the
                        // rest of the input are skipped.
                        deliver(true);
                        getTerminator().terminate();
                        return;
                    }
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
        }

        private void deliver(boolean answer) throws XPathException {
            // done prevents a second answer: after a match, the close that follows termination
            // delivers nothing.
            if (!done && !hasFailed()) {
                done = true;
                getNextOutputter().append(BooleanValue.get(answer));
                super.close();
            }
        }

        @Override
        public void close() throws XPathException {
            // Delivers false only if no item matched. An empty streamed operand, or an empty other
            // operand, therefore gives false.
            deliver(false);
        }
    }
}
