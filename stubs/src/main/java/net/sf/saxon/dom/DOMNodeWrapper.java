// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.dom;

import net.sf.saxon.tree.util.FastStringBuffer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMNodeWrapper {

    // Appends the text of all text and CDATA descendants of the given nodes, in document order.
    public static void expandStringValue(NodeList list, FastStringBuffer sb) {
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            switch (child.getNodeType()) {
                case Node.ELEMENT_NODE:
                case Node.ENTITY_REFERENCE_NODE:
                    expandStringValue(child.getChildNodes(), sb);
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    sb.cat(child.getNodeValue());
                    break;
                default:
                    break;
            }
        }
    }
}
