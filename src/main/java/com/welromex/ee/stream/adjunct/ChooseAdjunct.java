/*
 * Streams xsl:choose in one of two ways, depending on whether a condition consumes the input. If
 * none does, getWatchMaker tries the conditions at run time and either hands the stream to the
 * chosen consuming action through a cached Inversion, or writes an unstreamed action's result at
 * once. If a condition consumes, makeItemFeed chains BooleanFnFeed.Positive, which reduces the
 * streamed input to one boolean, into a feed that picks and runs the action. Each path rejects the
 * other case, either by returning null or by throwing.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.value.BooleanValue;

/**
 * Streaming support for xsl:choose
 */

public class ChooseAdjunct extends TransmissionAdjunct {

    /**
     * -2 means not yet computed, -1 means that no condition consumes, and any other value is the
     * index of the first consuming condition.
     */
    int consumingCondition = -2;
    Inversion invertedCondition;
    /**
     * One cached Inversion per branch, sized in setExpression to the number of branches and filled
     * lazily.
     */
    Inversion[] actionInversions;

    @Override
    public void setExpression(Expression expression) {
        super.setExpression(expression);
        actionInversions = new Inversion[((Choose)getExpression()).size()];
    }

    private int getConsumingCondition() throws XPathException {
        if (consumingCondition == -2) {
            consumingCondition = -1;
            int cond = 0;
            // Stops at the first consuming condition and inverts it; later conditions are not
            // examined. With conditions A, B and C where only B consumes, the result is 1.
            for (Operand o : ((Choose)getExpression()).conditions()) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    consumingCondition = cond;
                    invertedCondition = Inversion.invertExpression(o.getChildExpression(), false);
                    break;
                }
                cond++;
            }
        }
        return consumingCondition;
    }


    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Choose exp = (Choose) getExpression();
        if (getConsumingCondition() < 0) {
            return (watchManager, out, context) -> {
                // The output is opened here, before any action is evaluated, and then wrapped in a
                // NoOpenFeed before the actions write to it.
                out.open(new Terminator());
                out = new NoOpenFeed(out, context);

                for (int i = 0; i < exp.size(); i++) {
                    // Conditions are tried in order, and only the first true one is used. A
                    // consuming action gets the stream through the watch of its Inversion, while
                    // any other action is evaluated now and its items are appended to out.
                    boolean truth = exp.getCondition(i).effectiveBooleanValue(context);
                    if (truth) {
                        // No conditions need to be consumed, so we forward to just one of the actions to filter what is received.
                        Expression action = exp.getAction(i);
                        if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                            Inversion actionInversion = actionInversions[i];
                            if (actionInversion == null) {
                                actionInversion = Inversion.invertExpression(action, forGrouping);
                                actionInversions[i] = actionInversion;
                            }
                            return actionInversion.getWatch(watchManager, out, context);
                        } else {
                            action.iterate(context).forEachOrFail(out::append);
                            break;
                        }
                    }
                }
                // Reached when no condition is true or the chosen action does not consume. The
                // pattern tests for the error type, which no node matches, and the feed discards
                // whatever it receives.
                return new Trigger(new NodeTestPattern(ErrorType.getInstance()), new ItemFeed(out, context) {
                    @Override
                    public void append(Item item) {
                        // discard everything
                    }
                }, context);
            };
        } else {
            return null;
        }
    }

    @Override
    public Trigger makeTransmissionFlow(WatchManager watchManager, Expression exp, ItemFeed out, XPathContext context) throws XPathException {
        WatchMaker wm = getWatchMaker(false);
        if (wm != null) {
            return wm.makeWatch(watchManager, out, context);
        } else {
            // A consuming condition leaves no WatchMaker, so this path cannot stream the choose
            // and reports XTSE3430.
            throw new XPathException("Choose expression too complex for streaming", "XTSE3430");
        }
    }


    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return getFeedMaker(-1).makeItemFeed(watchManager, out, context);
    }

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        if (getConsumingCondition() < 0) {
            throw new XPathException("Streaming xsl:choose: expecting a watch");
        }
        return new FeedMakerForConsumingCondition();
    }

    /**
     * Monitor for the case where one of the conditions consumes the input
     */

    private class FeedMakerForConsumingCondition implements FeedMaker {

        final Choose exp;

        public FeedMakerForConsumingCondition() {
            exp = (Choose) getExpression();
        }

        @Override
        public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {

            ItemFeed action = new ItemFeed(getExpression(), out, context) {

                private boolean matched = false;

                @Override
                public void open(Terminator terminator) throws XPathException {
                    super.open(terminator);
                    // Conditions before the consuming one do not read the stream, so they are
                    // evaluated when the feed opens. If one of them is true, its action is written
                    // now, and matched makes later input ignored.
                    for (int i = 0; i < consumingCondition; i++) {
                        boolean truth = exp.getCondition(i).effectiveBooleanValue(getContext());
                        if (truth) {
                            // A condition before the consuming one is true: evaluate its action directly.
                            SequenceIterator iter = exp.getAction(i).iterate(getContext());
                            processItems(iter, getNextOutputter());
                            matched = true;
                            break;
                        }
                    }
                }

                @Override
                public void append(Item item) throws XPathException {
                    // The item is the boolean produced by BooleanFnFeed.Positive for the consuming
                    // condition. For conditions c0, c1 (consuming) and c2 with c0 false: true
                    // selects action 1, while false tests c2 and selects action 2 only if c2
                    // holds.
                    boolean truth = ((BooleanValue) item).getBooleanValue();
                    Expression selectedAction = null;
                    if (!matched) {
                        if (truth) {
                            selectedAction = exp.getAction(consumingCondition);
                        } else {
                            for (int i = consumingCondition + 1; i < exp.size(); i++) {
                                if (exp.getCondition(i).effectiveBooleanValue(getContext())) {
                                    selectedAction = exp.getAction(i);
                                    break;
                                }
                            }
                        }
                    }
                    if (selectedAction != null) {
                        SequenceIterator iter = selectedAction.iterate(getContext());
                        processItems(iter, getNextOutputter());
                    }
                }

            };

            // The streamed input goes first to BooleanFnFeed.Positive, and its boolean result
            // becomes the input of the action feed above.
            return new BooleanFnFeed.Positive(getExpression(), action, context);
        }
    }
}
