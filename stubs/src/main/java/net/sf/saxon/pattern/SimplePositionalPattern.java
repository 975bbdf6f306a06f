// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.ItemType;

/** A pattern of the form T[N]: a node test with a constant position among like siblings. */
public class SimplePositionalPattern extends Pattern {

    private final NodeTest nodeTest;
    private final int position;

    public SimplePositionalPattern(NodeTest nodeTest, int position) {
        this.nodeTest = nodeTest;
        this.position = position;
    }

    public NodeTest getNodeTest() {
        return nodeTest;
    }

    @Override
    public boolean matches(Item item, XPathContext context) {
        if (!(item instanceof NodeInfo) || !nodeTest.test((NodeInfo) item)) {
            return false;
        }
        AxisIterator preceding = ((NodeInfo) item).iterateAxis(AxisInfo.PRECEDING_SIBLING, nodeTest);
        int count = 1;
        while (preceding.next() != null) {
            count++;
        }
        return count == position;
    }

    @Override
    public ItemType getItemType() {
        return nodeTest;
    }
}
