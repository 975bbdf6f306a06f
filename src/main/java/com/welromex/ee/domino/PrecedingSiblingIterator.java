package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * Iterates over the preceding siblings of a node in a Domino tree, in reverse document
 * order, using the tree's index of backward sibling links.
 */

final class PrecedingSiblingIterator implements AxisIterator {

    private final DominoTree tree;
    private final NodeTest test;
    private final DominoNode parent;
    private int nextNodeNr;

    /**
     * Create an iterator over the preceding-sibling axis
     * @param tree the containing tree
     * @param node the start node
     * @param test the node test that the returned nodes must satisfy
     */

    PrecedingSiblingIterator(DominoTree tree, DominoNode node, NodeTest test) {
        this.tree = tree;
        this.test = test;
        // The prior array must be ensured before it is read below.
        tree.ensurePriorIndex();
        // Every preceding sibling shares the start node's parent, so the parent is found once and
        // given to each DominoNode that is created.
        this.parent = node.getParent();
        // A negative entry in prior means there is no earlier sibling, and it ends the iteration.
        this.nextNodeNr = tree.prior[node.getNodeNr()];
    }

    @Override
    public NodeInfo next() {
        while (nextNodeNr >= 0) {
            int nodeNr = nextNodeNr;
            nextNodeNr = tree.prior[nodeNr];
            DominoNode node = new DominoNode(tree, nodeNr, parent);
            if (test.test(node)) {
                return node;
            }
        }
        return null;
    }
}
