package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;

/**
 * Support for streaming of the standard remove() function
 * @saxon.provider
 *  Provider of the standard fn:remove() function (streaming version)
 */
public class RemoveStreamer extends FilteringAdjunct implements FeedMaker {

    @Override
    public FilteringFeed.Filter makeFilter (XPathContext context, ItemFeed out) throws XPathException {
        SystemFunctionCall fnc = (SystemFunctionCall)getExpression();
        // The position argument is evaluated once when the filter is built; the cast to int
        // truncates values outside the int range.
        IntegerValue startD = (IntegerValue) fnc.getArg(1).evaluateItem(context);
        return new RemoveFilter((int) startD.longValue());
    }

    // The first argument is filtered by this streamer; the other arguments
    // use the default feed makers.

    @Override
    public FeedMaker getFeedMaker(final int arg) throws XPathException {
        if (arg == 0) {
            return this;
        } else {
            return getDefaultFeedMaker(arg);
        }
    }

    private static class RemoveFilter implements FilteringFeed.Filter {

        private int removeIndex;

        public RemoveFilter(int removeIndex) {
            this.removeIndex = removeIndex;
        }

        @Override
        public int matches(Item item, int position) {
            // Positions are compared with the 1-based index from fn:remove(), so an index of zero
            // or beyond the sequence length removes nothing.
            return position != removeIndex ? 1 : 0;
        }
    }
}
