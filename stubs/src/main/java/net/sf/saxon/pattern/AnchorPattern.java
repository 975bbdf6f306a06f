// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.ItemType;

/** Matches the anchor node of a streamed selection, that is, the node the selection starts from. */
public class AnchorPattern extends Pattern {

    private static final AnchorPattern THE_INSTANCE = new AnchorPattern();

    private AnchorPattern() {
    }

    public static AnchorPattern getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean matches(Item item, XPathContext context) {
        return item != null && item.equals(context.getContextItem());
    }

    @Override
    public boolean matchesBeneathAnchor(NodeInfo node, NodeInfo anchor, XPathContext context) {
        return anchor == null || node.equals(anchor);
    }

    @Override
    public ItemType getItemType() {
        return AnyNodeTest.getInstance();
    }

    @Override
    public String toString() {
        return ".";
    }
}
