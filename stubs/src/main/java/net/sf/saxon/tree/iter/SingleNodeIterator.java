// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.NodeInfo;

public class SingleNodeIterator implements AxisIterator, LookaheadIterator {

    private final NodeInfo item;
    private boolean gone;

    private SingleNodeIterator(NodeInfo value) {
        this.item = value;
    }

    public static AxisIterator makeIterator(NodeInfo item) {
        if (item == null) {
            return EmptyIterator.ofNodes();
        }
        return new SingleNodeIterator(item);
    }

    @Override
    public boolean hasNext() {
        return !gone;
    }

    @Override
    public NodeInfo next() {
        if (gone) {
            return null;
        }
        gone = true;
        return item;
    }
}
