package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.pattern.Pattern;

/**
 * Streaming support for a DocumentSorter. Streamed nodes are selected in the order in which the
 * input is read, which is document order, so no sorting is needed: the nodes are passed on as
 * they arrive, and the selection is that of the base expression.
 */
public class DocumentSorterAdjunct extends TransmissionAdjunct {

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        // The sorter does not change which nodes are selected, so the pattern is that of the base
        // expression, or null if it has none.
        return Streamability.toStreamingPattern(((DocumentSorter) getExpression()).getBaseExpression(), config);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) {
        // Streamed nodes already arrive in document order, so they pass straight through.
        return out;
    }
}
