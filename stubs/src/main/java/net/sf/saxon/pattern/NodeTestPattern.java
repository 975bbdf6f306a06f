// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.ItemType;

/** A pattern consisting of a single node test. */
public class NodeTestPattern extends Pattern {

    private final NodeTest nodeTest;

    public NodeTestPattern(NodeTest test) {
        this.nodeTest = test;
        setPriority(test.getDefaultPriority());
    }

    public NodeTest getNodeTest() {
        return nodeTest;
    }

    @Override
    public boolean matches(Item item, XPathContext context) {
        return item instanceof NodeInfo && nodeTest.test((NodeInfo) item);
    }

    @Override
    public ItemType getItemType() {
        return nodeTest;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NodeTestPattern && ((NodeTestPattern) other).nodeTest.equals(nodeTest);
    }

    @Override
    public int hashCode() {
        return 0x7aeffea8 ^ nodeTest.hashCode();
    }

    @Override
    public String toString() {
        return nodeTest.toString();
    }
}
