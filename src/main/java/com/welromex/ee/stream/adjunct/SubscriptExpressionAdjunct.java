package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.SubscriptExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

/**
 * Streaming support for a subscript expression E[N], where N is a grounded number: only the
 * N'th item of E is passed on, and the input is not read beyond it.
 */
public class SubscriptExpressionAdjunct extends FilteringAdjunct {

    /**
     * A single item is selected, so nested nodes can never both be selected: crawling becomes
     * striding.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        PostureAndSweep ps = super.computeStreamability(contextInfo, reasons);
        if (ps.getPosture() == Posture.CRAWLING) {
            return new PostureAndSweep(Posture.STRIDING, ps.getSweep());
        }
        return ps;
    }

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only the base sequence (operand 0) is filtered here. The subscript operand gets the
        // default feed.
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException {
        // The subscript is evaluated once, when the filter is made, not for each item.
        NumericValue index = (NumericValue) ((SubscriptExpression) getExpression()).getSubscriptExpression().evaluateItem(context);
        // A subscript that is absent or not a whole number selects nothing.
        final long n = index == null || !index.isWholeNumber() ? -1 : index.longValue();
        // With n = 3, positions 1 and 2 give 0, position 3 gives 1, and later ones give 2. With n
        // = -1, every position gives 2.
        return (item, position) -> position < n ? 0 : position == n ? 1 : 2;
    }
}
