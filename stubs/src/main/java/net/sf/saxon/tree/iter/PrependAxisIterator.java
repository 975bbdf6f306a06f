// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.NodeInfo;

public class PrependAxisIterator implements AxisIterator {

    private NodeInfo start;
    private final AxisIterator base;

    public PrependAxisIterator(NodeInfo start, AxisIterator base) {
        this.start = start;
        this.base = base;
    }

    @Override
    public NodeInfo next() {
        if (start != null) {
            NodeInfo n = start;
            start = null;
            return n;
        }
        return base.next();
    }

    @Override
    public void close() {
        base.close();
    }
}
