// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.tiny;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * Iterates over the ancestors of a node, nearest first, that satisfy a node test.
 */
public class AncestorIterator implements AxisIterator {

    private final NodeTest test;
    private NodeInfo current;

    public AncestorIterator(NodeInfo node, NodeTest nodeTest) {
        this.test = nodeTest;
        this.current = node;
    }

    @Override
    public NodeInfo next() {
        while (current != null) {
            current = current.getParent();
            if (current != null && test.test(current)) {
                return current;
            }
        }
        return null;
    }
}
