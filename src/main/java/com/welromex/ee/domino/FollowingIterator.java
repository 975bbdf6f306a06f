package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * Iterates over the following axis of a node in a Domino tree: the nodes after it in
 * document order, other than its descendants unless these are asked for (as they are when
 * the axis starts at an attribute or namespace node of the element).
 */

final class FollowingIterator implements AxisIterator {

    private final DominoTree tree;
    private final NodeTest test;
    private int nodeNr;

    /**
     * Create an iterator over the following axis
     * @param tree the containing tree
     * @param node the start node
     * @param test the node test that the returned nodes must satisfy
     * @param includeDescendants true if the descendants of the start node are to be included
     */

    FollowingIterator(DominoTree tree, DominoNode node, NodeTest test, boolean includeDescendants) {
        this.tree = tree;
        this.test = test;
        int start = node.getNodeNr();
        int n = start + 1;
        if (!includeDescendants) {
            // Without descendants, the scan skips the run after the start node that is deeper than
            // it. For a start at depth 2 followed by depths 3, 4, 3, 2, the first candidate is the
            // node at depth 2.
            while (n < tree.numberOfNodes && tree.depth[n] > tree.depth[start]) {
                n++;
            }
        }
        // This is one before the first candidate, because next() increments before it reads.
        nodeNr = n - 1;
    }

    @Override
    public NodeInfo next() {
        while (nodeNr >= 0) {
            nodeNr++;
            // the nodes end at the stopper (or the end of the arrays), which is at depth 0
            if (nodeNr >= tree.numberOfNodes || tree.depth[nodeNr] == 0) {
                nodeNr = -1;
                return null;
            }
            DominoNode node = tree.getNode(nodeNr);
            if (test.test(node)) {
                return node;
            }
        }
        return null;
    }
}
