// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

/**
 * Orders nodes in document order; nodes of different trees are ordered by tree, in an order
 * that is stable for the life of the trees.
 */
public final class GlobalOrderComparer {

    private static final GlobalOrderComparer THE_INSTANCE = new GlobalOrderComparer();

    public static GlobalOrderComparer getInstance() {
        return THE_INSTANCE;
    }

    public int compare(Item a, Item b) {
        NodeInfo na = (NodeInfo) a;
        NodeInfo nb = (NodeInfo) b;
        if (na.equals(nb)) {
            return 0;
        }
        if (na.getTreeInfo() == nb.getTreeInfo()) {
            return na.compareOrder(nb);
        }
        // Trees are ordered by identity hash here; Saxon compares document numbers.
        return Integer.compare(System.identityHashCode(na.getTreeInfo()), System.identityHashCode(nb.getTreeInfo()));
    }
}
