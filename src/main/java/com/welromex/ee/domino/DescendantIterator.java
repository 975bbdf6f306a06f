package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * Iterates over the descendants of a node in a Domino tree, in document order. The
 * descendants are the nodes that follow the start node and are deeper than it.
 */

final class DescendantIterator implements AxisIterator {

    private final DominoTree tree;
    private final NodeTest test;
    private final int startDepth;
    private int nodeNr;

    /**
     * Create an iterator over the descendant axis
     * @param tree the containing tree
     * @param node the start node
     * @param test the node test that the returned nodes must satisfy
     */

    DescendantIterator(DominoTree tree, DominoNode node, NodeTest test) {
        this.tree = tree;
        this.test = test;
        this.nodeNr = node.getNodeNr();
        // Descendants are the unbroken run of node numbers after the start node whose depth is
        // greater than startDepth. The first node at this depth or shallower ends the axis. For a
        // start at depth 2 followed by depths 3, 4, 3, 2, three descendants are returned.
        this.startDepth = tree.depth[nodeNr];
    }

    @Override
    public NodeInfo next() {
        while (nodeNr >= 0) {
            nodeNr++;
            if (nodeNr >= tree.numberOfNodes || tree.depth[nodeNr] <= startDepth) {
                // Setting nodeNr to -1 makes every later call of next() return null at once,
                // without reading the arrays again.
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
