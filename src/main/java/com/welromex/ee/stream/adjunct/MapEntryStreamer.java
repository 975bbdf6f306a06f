package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Streaming support for the map:entry() function, where the value (the second argument) is
 * computed from the stream: its items are collected as they arrive, and the single-entry map is
 * delivered at the end.
 */
public class MapEntryStreamer extends StreamingAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only the value, argument 1, is streamed; the key is evaluated when the feed closes.
        return arg == 1 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        final SystemFunctionCall call = (SystemFunctionCall) getExpression();
        return new ItemFeed(call, out, context) {
            private List<Item> value;

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
                // A new list on each open, so items from an earlier evaluation are not carried
                // over.
                value = new ArrayList<>();
            }

            @Override
            public void append(Item item) {
                value.add(item);
            }

            @Override
            public void close() throws XPathException {
                if (!hasFailed()) {
                    try {
                        // The key is evaluated only after all value items have arrived. Its result
                        // is cast to AtomicValue, and an error is reported as a dynamic error of
                        // the feed rather than thrown.
                        AtomicValue key = (AtomicValue) call.getArg(0).evaluateItem(getContext());
                        // An empty value gives an entry whose value is the empty sequence.
                        getNextOutputter().append(new HashTrieMap().addEntry(key, SequenceExtent.makeSequenceExtent(value)));
                    } catch (XPathException e) {
                        dynamicError(e);
                        // After a key error the inherited close is skipped.
                        return;
                    }
                    super.close();
                }
                value = null;
            }
        };
    }
}
