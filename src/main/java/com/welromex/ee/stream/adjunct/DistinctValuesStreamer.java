package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.AtomicItemFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Streaming support for the distinct-values() function: each value is passed on as soon as it
 * arrives, unless a value equal to it (under the collation) has already been passed on.
 */
public class DistinctValuesStreamer extends StreamingAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only the first argument is streamed. The collation argument is evaluated normally.
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        final SystemFunctionCall call = (SystemFunctionCall) getExpression();
        return new AtomicItemFeed(call, out, context) {
            private Set<AtomicMatchKey> seen;
            private StringCollator collator;

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
                // A new set on each open, so values seen in an earlier pass do not hold back
                // output.
                seen = new HashSet<>();
                // With no collation argument, the collator stays null.
                collator = call.getArity() > 1
                        ? getContext().getConfiguration().getCollation(call.getArg(1).evaluateAsString(getContext()).toString())
                        : null;
            }

            @Override
            public void append(Item item) throws XPathException {
                if (!hasFailed()) {
                    AtomicValue value = (AtomicValue) item;
                    // NaN is distinct from nothing but itself
                    AtomicMatchKey key = value.isNaN() ? null
                            : value.getXPathComparable(false, collator, getContext().getImplicitTimezone());
                    // add returns false for a key already present, so each value is passed on only
                    // the first time.
                    if (seen.add(key)) {
                        getNextOutputter().append(value);
                    }
                }
            }
        };
    }
}
