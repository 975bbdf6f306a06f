package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Streaming support for the saxon:items-after() function: the items are dropped up to and
 * including the first item that satisfies the predicate; the items following it are passed on.
 * The predicate (the second argument) must be an inspection function, as for fn:filter.
 */
public class ItemsAfterStreamer extends FilterFnStreamer {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only the first argument, the input sequence, is filtered here; the predicate argument
        // uses the default feed maker.
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException {
        // The predicate function is evaluated once per feed.
        final Function predicate = (Function) ((FunctionCall) getExpression()).getArg(1).evaluateItem(context);
        // The one-element argument array is reused for every call of the predicate.
        final Sequence[] args = SequenceTool.makeSequenceArray(1);
        return new FilteringFeed.Filter() {
            private boolean found = false;

            @Override
            public int matches(Item item, int position) throws XPathException {
                // reject items up to and including the first that matches, then accept all the rest
                if (found) {
                    // Code 1 accepts the item; code 0 rejects it.
                    return 1;
                }
                // The matching item is rejected too: found becomes true but 0 is returned. Items
                // 1, 2, 3, 4 with the predicate ". = 2" give 3, 4.
                found = test(item);
                return 0;
            }

            private boolean test(Item item) throws XPathException {
                args[0] = item;
                // The predicate's first result item is taken as an xs:boolean.
                return ((BooleanValue) predicate.call(context, args).head()).getBooleanValue();
            }
        };
    }
}
