/*
 * Streams a switch expression. At run time it evaluates the subject and selects the matching case
 * or the otherwise branch. A consuming branch is handed over as an inverted watch. Any other
 * branch is evaluated at once and answered with a trigger that takes nothing. Inversions are built
 * lazily per branch and cached in actionInversions, which setExpression creates, so setExpression
 * must run before any watch is made.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.optim.SwitchExpression;
import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.value.AtomicValue;

/**
 * Streaming implementation for switch expressions
 */
public class SwitchAdjunct extends TransmissionAdjunct {

    /**
     * Cache of inverted branch actions, keyed by the selected operand; only consuming branches are
     * stored.
     */
    private Map<Operand,Inversion> actionInversions;


    @Override
    public void setExpression(Expression expression) {
        super.setExpression(expression);
        // Sized by the number of cases; replaces any cache built for an earlier expression.
        actionInversions = new HashMap<>(((SwitchExpression) getExpression()).getCaseMap().size());
    }

    public WatchMaker getWatchMaker(final boolean forGrouping) throws XPathException {
        final SwitchExpression exp = (SwitchExpression)getExpression();
        return (watchManager,out,context) -> {
            out.open(new Terminator());
            final ItemFeed finalOut = new NoOpenFeed(out, context);

            // An empty subject selects the otherwise branch.
            AtomicValue subjectValue = (AtomicValue) exp.getSubjectExpression().evaluateItem(context);
            Operand selected;
            if (subjectValue == null) {
                selected = exp.getOtherwiseOperand();
            } else {
                // The lookup key uses the switch's collation and the context's implicit timezone;
                // a key absent from the case map selects the otherwise branch.
                AtomicMatchKey key = subjectValue.getXPathComparable(false, exp.getCollation(), context.getImplicitTimezone());
                Integer index = exp.getCaseMap().get(key);
                if (index == null) {
                    selected = exp.getOtherwiseOperand();
                } else {
                    selected = exp.getAction(index);
                }
            }

            Expression action = selected.getChildExpression();
            // A consuming branch is inverted the first time it is selected and reused afterwards,
            // so the forGrouping flag of that first call is fixed into its cached inversion.
            if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                Inversion actionInversion = actionInversions.get(selected);
                if (actionInversion == null) {
                    actionInversion = Inversion.invertExpression(
                            action, forGrouping);
                    actionInversions.put(selected, actionInversion);
                }
                return actionInversion.getWatch(watchManager, finalOut, context);
            } else {
                // A non-consuming branch is evaluated fully now, and its items are written
                // straight to the output.
                action.iterate(context).forEachOrFail(finalOut::append);
                // The pattern is built on ErrorType, which no item satisfies, so this trigger
                // never fires, and its feed discards anything given to it.
                return new Trigger(new NodeTestPattern(ErrorType.getInstance()), new ItemFeed(finalOut, context) {
                    @Override
                    public void append(Item item) {
                        // Do nothing
                    }
                }, context);
            }
        };
    }

    public Trigger makeTransmissionFlow(WatchManager watchManager, Expression exp, ItemFeed out,
                                        XPathContext context) throws XPathException {
        // Uses the non-grouping watch maker.
        WatchMaker wm = getWatchMaker(false);
        if (wm != null) {
            return wm.makeWatch(watchManager, out, context);
        } else {
            throw new XPathException("Choose expression too complex for streaming", "XTSE3430");
        }
    }

    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // -1 names no particular operand.
        return getFeedMaker(-1).makeItemFeed(watchManager, out, context);
    }
}
