// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * Checks the result of a path expression: either all nodes, which are delivered in document order
 * without duplicates, or no nodes at all; a mixture fails with XPTY0018.
 */
public class HomogeneityCheckerIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final Location loc;
    private boolean started = false;
    private SequenceIterator nodes = null;

    public HomogeneityCheckerIterator(SequenceIterator base, Location loc) {
        this.base = base;
        this.loc = loc;
    }

    private XPathException mixed() {
        return new XPathException("Cannot mix nodes and atomic values in the result of a path expression",
                                  "XPTY0018", loc);
    }

    @Override
    public Item next() throws XPathException {
        if (nodes != null) {
            return nodes.next();
        }
        Item item = base.next();
        if (item == null) {
            return null;
        }
        if (!started) {
            started = true;
            if (item instanceof NodeInfo) {
                List<NodeInfo> list = new ArrayList<>();
                list.add((NodeInfo) item);
                Item i;
                while ((i = base.next()) != null) {
                    if (!(i instanceof NodeInfo)) {
                        throw mixed();
                    }
                    list.add((NodeInfo) i);
                }
                list.sort(NodeInfo::compareOrder);
                List<NodeInfo> distinct = new ArrayList<>();
                for (NodeInfo n : list) {
                    if (distinct.isEmpty() || !distinct.get(distinct.size() - 1).equals(n)) {
                        distinct.add(n);
                    }
                }
                nodes = new ListIterator.OfNodes(distinct);
                return nodes.next();
            }
        }
        if (item instanceof NodeInfo) {
            throw mixed();
        }
        return item;
    }

    @Override
    public void close() {
        base.close();
    }
}
