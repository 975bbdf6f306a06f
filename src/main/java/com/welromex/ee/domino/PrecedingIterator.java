package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * Iterates over the preceding axis of a node in a Domino tree, in reverse document order.
 * Ancestors of the start node are skipped, unless they are asked for (the
 * preceding-or-ancestor axis).
 */

final class PrecedingIterator implements AxisIterator {

    private final DominoTree tree;
    private final NodeTest test;
    private final boolean includeAncestors;
    private int nodeNr;
    private int ancestorDepth;

    /**
     * Create an iterator over the preceding axis
     * @param tree the containing tree
     * @param node the start node
     * @param test the node test that the returned nodes must satisfy
     * @param includeAncestors true if the ancestors of the start node are to be included
     */

    PrecedingIterator(DominoTree tree, DominoNode node, NodeTest test, boolean includeAncestors) {
        this.tree = tree;
        this.test = test;
        this.includeAncestors = includeAncestors;
        this.nodeNr = node.getNodeNr();
        // ancestorDepth starts at the start node's depth. Going backwards, each node shallower
        // than it is the next ancestor and lowers it. For a start at depth 3 with preceding depths
        // 4, 3, 2, 3, 1 in backward order, the 2 and the 1 are ancestors and the rest are
        // preceding nodes.
        this.ancestorDepth = tree.depth[nodeNr];
    }

    @Override
    public NodeInfo next() {
        // Node 0, the document node at depth 0, is reached last and always counts as an ancestor.
        // When the start is node 0, nothing is returned.
        while (nodeNr > 0) {
            nodeNr--;
            // going backwards, a node shallower than every node seen so far is an ancestor
            if (tree.depth[nodeNr] < ancestorDepth) {
                ancestorDepth = tree.depth[nodeNr];
                if (!includeAncestors) {
                    continue;
                }
            }
            DominoNode node = tree.getNode(nodeNr);
            if (test.test(node)) {
                return node;
            }
        }
        return null;
    }
}
