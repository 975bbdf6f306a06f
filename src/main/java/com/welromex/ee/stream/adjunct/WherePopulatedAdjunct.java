package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/**
 * Streaming support for xsl:where-populated: items that are deemed empty (a document or element
 * node without children, any other node or an atomic value whose string value is zero-length) are
 * dropped, and the others are passed on.
 */
public class WherePopulatedAdjunct extends FilteringAdjunct {

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) {
        // 0 drops the item and 1 passes it on. The result never depends on position.
        return (item, position) -> isDeemedEmpty(item) ? 0 : 1;
    }

    private static boolean isDeemedEmpty(Item item) {
        if (item instanceof NodeInfo) {
            int kind = ((NodeInfo) item).getNodeKind();
            if (kind == Type.DOCUMENT || kind == Type.ELEMENT) {
                // An element with only attributes has no child nodes, so it is deemed empty.
                return !((NodeInfo) item).hasChildNodes();
            }
            return item.getStringValueCS().length() == 0;
        }
        // An item that is neither a node nor atomic, such as a function item, is always kept.
        return item instanceof AtomicValue && item.getStringValueCS().length() == 0;
    }
}
