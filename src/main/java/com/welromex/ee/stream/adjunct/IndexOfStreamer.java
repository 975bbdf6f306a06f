package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.AtomicItemFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;

/**
 * Streaming support for the index-of() function: the search value is evaluated first, and the
 * position of each item of the streamed sequence that equals it is delivered as the item arrives.
 */
public class IndexOfStreamer extends StreamingAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only the streamed sequence (argument 0) uses this feed. The search value and collation
        // arguments use the default feed maker.
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        final SystemFunctionCall call = (SystemFunctionCall) getExpression();
        return new AtomicItemFeed(call, out, context) {
            private AtomicValue search;
            private AtomicComparer comparer;
            private long position;

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
                position = 0;
                // Evaluated on open, before any item of the sequence arrives.
                search = (AtomicValue) call.getArg(1).evaluateItem(getContext());
                // With a third argument, the collation is looked up by its URI string. Otherwise
                // the comparer is given null.
                StringCollator collator = call.getArity() > 2
                        ? getContext().getConfiguration().getCollation(call.getArg(2).evaluateAsString(getContext()).toString())
                        : null;
                comparer = new GenericAtomicComparer(collator, getContext());
            }

            @Override
            public void append(Item item) throws XPathException {
                // Counted before any test, so positions are 1-based and still advance after a
                // failure: the third item gives 3.
                position++;
                // An empty search value matches nothing, so no positions are written.
                if (!hasFailed() && search != null && equal((AtomicValue) item)) {
                    getNextOutputter().append(new Int64Value(position));
                }
            }

            private boolean equal(AtomicValue value) throws XPathException {
                try {
                    return comparer.comparesEqual(value, search);
                } catch (ClassCastException e) {
                    // values that cannot be compared are not equal
                    return false;
                }
            }
        };
    }
}
