package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;

/**
 * Streaming support for xsl:sequence: the value of the instruction is the value of its select
 * expression, so the selected items are transmitted unchanged to the result feed.
 */
public class SequenceInstrAdjunct extends TransmissionAdjunct {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) {
        // The result feed is returned itself, with no feed in between, so every item and streamed
        // node reaches it unchanged.
        return out;
    }
}
