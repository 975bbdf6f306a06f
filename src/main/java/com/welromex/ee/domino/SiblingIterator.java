package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * Iterates over the children of a node, or over its following siblings, in a Domino tree.
 * The sibling chain is followed through the tree's next array, where a forward pointer
 * leads to the next sibling and a backward pointer to the parent.
 */

final class SiblingIterator implements AxisIterator {

    private final DominoTree tree;
    private final NodeTest test;
    private final DominoNode parent;
    private int nextNodeNr;

    /**
     * Create an iterator over the child or following-sibling axis
     * @param tree the containing tree
     * @param node the start node
     * @param test the node test that the returned nodes must satisfy
     * @param getChildren true for the children of the node, false for its following siblings
     */

    SiblingIterator(DominoTree tree, DominoNode node, NodeTest test, boolean getChildren) {
        this.tree = tree;
        this.test = test;
        if (getChildren) {
            // the first child, if any, is always the next node in document order
            parent = node;
            nextNodeNr = node.getNodeNr() + 1;
        } else {
            parent = node.getParent();
            nextNodeNr = following(node.getNodeNr());
        }
    }

    /**
     * next[n] is higher than n when it leads to the next sibling, and lower when the last child
     * points back to its parent. Only a forward pointer continues the chain, so the last sibling
     * yields -1.
     */
    private int following(int nodeNr) {
        int n = tree.next[nodeNr];
        return n > nodeNr ? n : -1;
    }

    @Override
    public NodeInfo next() {
        while (nextNodeNr >= 0) {
            int nodeNr = nextNodeNr;
            nextNodeNr = following(nodeNr);
            // Passing the known parent saves each node from finding its parent again.
            DominoNode node = new DominoNode(tree, nodeNr, parent);
            if (test.test(node)) {
                return node;
            }
        }
        return null;
    }
}
