package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

/**
 * Class SubsequenceStreamer is an adjunct class providing streaming support to the subsequence() function.
 */
public class SubsequenceStreamer extends FilteringAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only the input sequence, argument 0, is filtered here; the start and length arguments
        // use the default feed.
        return (arg == 0 ? this : getDefaultFeedMaker(arg));
    }

    /**
     * Factory to make the filter when all static analysis is done.
     * @param context the dynamic context of the evaluation
     * @param out the output destination.
     * @return the new filter
     * @throws XPathException if expression evaluation fails.
     */
    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException {
        SystemFunctionCall fnc = (SystemFunctionCall) getExpression();
        SystemFunction fn = fnc.getTargetFunction();
        // Start and length are rounded and then truncated to int. Example: start 2.5 and length 3
        // give first 3 and last 5.
        NumericValue startD = (NumericValue)fnc.getArg(1).evaluateItem(context);
        int first = (int)startD.round(0).longValue();
        int last;
        if (fn.getArity() == 3) {
            NumericValue lenD = (NumericValue)fnc.getArg(2).evaluateItem(context);
            int len = (int)lenD.round(0).longValue();
            last = first + len - 1;
        } else {
            // With two arguments the range is open-ended, so every item from first onward passes.
            last = Integer.MAX_VALUE;
        }
        return new SubsequenceFilter(first, last);
    }

    public static class SubsequenceFilter implements FilteringFeed.Filter {
        private int first;
        private int last;

        public SubsequenceFilter(int first, int last) {
            this.first = first;
            this.last = last;
        }

        @Override
        public int matches(Item item, int position) throws XPathException {
            if (position < first) {
                return 0;
            } else if (position <= last) {
                return 1;
            } else {
                return 2;
            }
        }
    }
}
