package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * Streaming support for the EmptyTextNodeRemover: text nodes whose string value is zero-length
 * are dropped, and all other items are passed on.
 */
public class EmptyTextNodeRemoverAdjunct extends FilteringAdjunct {

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) {
        // Returning 0 drops the item and 1 keeps it. The position is not used.
        return (item, position) -> isEmptyText(item) ? 0 : 1;
    }

    private static boolean isEmptyText(Item item) {
        // Only text nodes are tested. An empty atomic string, or an element with no content, is
        // kept.
        return item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.TEXT
                && item.getStringValueCS().length() == 0;
    }
}
