/*
 * Decides whether a filter expression (a select expression plus a predicate) can be streamed, and
 * builds the runtime pieces that apply the predicate to streamed items. setExpression must run
 * first, because it records from the predicate's dependencies whether buffering is needed.
 * getFeedMaker reads that flag to choose between a buffering feed and the inherited filtering
 * feed. On the non-buffering path, makeFilter wraps the predicate in a PredicateFilter, which
 * evaluates it against one item at a time. toStreamingPattern turns the expression into a pattern
 * only when the predicate is motionless and the base can itself become a pattern.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.BufferingFilterExpressionFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FilterIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Class to manage streamability of filter expressions
 */

public class FilterExpressionAdjunct extends FilteringAdjunct {

    /**
     * Set only by setExpression and false until then, so getFeedMaker falls back to the inherited
     * feed maker if it runs before setExpression.
     */
    boolean isBuffering;

    @Override
    public void setExpression(Expression expression) {
        // The superclass must store the expression first, because the flag below is computed from
        // getExpression().
        super.setExpression(expression);
        // a predicate with this dependency bit set needs the filtered items buffered
        isBuffering = (((FilterExpression) getExpression()).getActionExpression().getDependencies() & 8) != 0;
    }

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        FilterExpression exp = (FilterExpression) getExpression();
        Expression start = exp.getSelectExpression();
        Expression filter = exp.getActionExpression();
        PostureAndSweep startPS = Streamability.getStreamability(start, contextInfo, reasons);
        // The predicate is judged with the selected items as its context: their static item type,
        // and the posture the select expression yields.
        ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(start.getItemType(), false, startPS.getPosture());
        PostureAndSweep filterPS = Streamability.getStreamability(filter, info, reasons);
        // A motionless predicate leaves the result exactly as streamable as the select expression;
        // any other sweep makes the whole filter roaming and free-ranging.
        if (filterPS.getSweep() == Sweep.MOTIONLESS) {
            return startPS;
        } else {
            if (reasons != null) {
                reasons.add("Predicate [" + filter.toShortString() + "] at line " + filter.getLocation().getLineNumber()
                    + " is not motionless");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
    }

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        FilterExpression exp = (FilterExpression) getExpression();
        TypeHierarchy th = config.getTypeHierarchy();
        Expression base = exp.getSelectExpression();
        Expression filter = exp.getFilter();
        // The predicate is checked against the default context info rather than the base's
        // posture, and no reasons are collected.
        PostureAndSweep fs = Streamability.getStreamability(filter, ContextItemStaticInfoEE.DEFAULT, null);
        // Each null return below means no streaming pattern can be built: the predicate is not
        // motionless, the base has no pattern, the filter is positional, or it refers to a local
        // variable.
        if (fs.getSweep() != Sweep.MOTIONLESS) {
            return null;
        }
        Pattern basePattern = Streamability.toStreamingPattern(base, config);
        if (basePattern == null) {
            return null;
        }
        if (exp.isPositional(th)) {
            return null;
        }
        if (ExpressionTool.containsLocalVariableReference(exp)) {
            return null;
        }
        return new BasePatternWithPredicate(basePattern, filter);
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) {
        return new PredicateFilter(((FilterExpression) getExpression()).getActionExpression(), context);
    }

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        FilterExpression f = (FilterExpression) getExpression();
        if (isBuffering) {
            return (watchManager, out, context) -> new BufferingFilterExpressionFeed(getExpression(), out, context);
        } else {
            return super.getFeedMaker(arg);
        }
    }


    /**
     * Evaluates the predicate for one streamed item at a time; the context and iterator are
     * created once and reused for every call to matches.
     */
    private static class PredicateFilter implements FilteringFeed.Filter {

        private Expression predicate;
        private XPathContext context;
        private ManualIterator iter;

        public PredicateFilter(Expression predicate, XPathContext context) {
            this.predicate = predicate;
            // A minor copy of the context takes the focus change below, leaving the caller's
            // context unaltered.
            this.context = context.newMinorContext();
            iter = new ManualIterator();
            this.context.setCurrentIterator(iter);
        }

        @Override
        public int matches(Item item, int position) throws XPathException {
            // Setting the item and position on the shared ManualIterator makes them the context
            // item and position() seen by the predicate.
            iter.setContextItem(item);
            iter.setPosition(position);
            SequenceIterator predicateValue = predicate.iterate(context);
            // A numeric predicate value is compared with the position and any other value is taken
            // by its effective boolean value, so a predicate of 3 matches only the item at
            // position 3.
            boolean matches = FilterIterator.testPredicateValue(predicateValue, position, predicate);
            return matches ? 1 : 0;
        }
    }

}
