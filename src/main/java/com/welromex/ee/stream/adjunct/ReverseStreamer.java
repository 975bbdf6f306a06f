package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming support for the reverse() function. The items must all be held before the first can
 * be delivered, so streamed nodes that are read one after another (striding or crawling) cannot be
 * reversed; grounded items, and climbing nodes (ancestors, which remain available), are collected
 * as they arrive and delivered in reverse order at the end.
 */
public class ReverseStreamer extends StreamingAdjunct implements FeedMaker {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        PostureAndSweep ps = super.computeStreamability(contextInfo, reasons);
        // Incremental postures cannot be held for reversal. A reason is recorded when a reasons
        // list was supplied.
        if (ps.getPosture().isIncremental()) {
            if (reasons != null) {
                reasons.add("The argument of reverse() selects streamed nodes (" + ps.getPosture() + "), which cannot be held for reversal");
            }
            // Roaming and free-ranging marks the call as not streamable.
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // Grounded and climbing results pass through unchanged.
        return ps;
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), out, context) {
            private List<Item> items;

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
                // A new list on each open, so items from an earlier evaluation are not carried
                // over.
                items = new ArrayList<>();
            }

            @Override
            public void append(Item item) {
                items.add(item);
            }

            @Override
            public void close() throws XPathException {
                if (!hasFailed()) {
                    // The last item appended is delivered first: a, b, c come out as c, b, a.
                    // Empty input delivers nothing, but the feed is still closed.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        getNextOutputter().append(items.get(i));
                    }
                    super.close();
                }
                // Releases the held items whether or not the feed failed.
                items = null;
            }
        };
    }
}
