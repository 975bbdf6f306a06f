package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

/**
 * Provides streaming support for the TailExpression class of the Saxon intermediate phase
 * expression hierarchy.
 *
 */
public class TailExpressionAdjunct extends FilteringAdjunct {

    /**
     * Factory to make the filter when all static analysis is done.
     * @param context the dynamic context of the evaluation
     * @param out the output destination.
     * @return the new filter
     */
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) {
        // Positions are 1-based. With start 3, items 1 and 2 are dropped and every later item
        // passes; 2 is never returned, so the whole input is always read.
        int start = ((TailExpression)getExpression()).getStart();
        return new FilteringFeed.Filter() {
            @Override
            public int matches(Item item, int position) {
                return position >= start ? 1 : 0;
            }
        };
    }
}
