// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/** Decides whether an item counts as content for the purpose of xsl:on-empty / xsl:on-non-empty. */
public class SignificantItemDetector {

    public static boolean isSignificant(Item item) {
        if (item instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) item;
            int kind = node.getNodeKind();
            if (kind == Type.TEXT) {
                return !node.getStringValue().isEmpty();
            } else if (kind == Type.DOCUMENT) {
                return node.hasChildNodes();
            }
            return true;
        }
        if (item instanceof net.sf.saxon.value.AtomicValue) {
            return !item.getStringValue().isEmpty();
        }
        return true;
    }
}
