// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

public class ListIterator<T extends Item> implements UnfailingIterator, LookaheadIterator {

    protected final List<? extends T> list;
    protected int index = 0;

    public ListIterator(List<? extends T> list) {
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        return index < list.size();
    }

    @Override
    public T next() {
        if (index >= list.size()) {
            return null;
        }
        return list.get(index++);
    }

    public static class OfNodes extends ListIterator<NodeInfo> implements AxisIterator {
        public OfNodes(List<? extends NodeInfo> list) {
            super(list);
        }

        @Override
        public NodeInfo next() {
            return super.next();
        }
    }
}
