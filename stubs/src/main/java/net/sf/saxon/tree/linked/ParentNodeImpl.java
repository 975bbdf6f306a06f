// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.linked;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;

/**
 * A node of the linked tree that can have children: an element or a document.
 */
public abstract class ParentNodeImpl extends NodeImpl {

    private final List<NodeImpl> children = new ArrayList<>();
    GenericTreeInfo treeInfo; // set only on the root of a tree

    /**
     * Append a child node, which becomes the last child of this node.
     */
    public void addChild(NodeImpl child) {
        child.parent = this;
        child.index = children.size();
        children.add(child);
    }

    NodeImpl getLastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    @Override
    public boolean hasChildNodes() {
        return !children.isEmpty();
    }

    @Override
    public AxisIterator iterateAxis(int axisNumber, Predicate<? super NodeInfo> nodeTest) {
        if (axisNumber == AxisInfo.CHILD) {
            return new Navigator.AxisFilter(new ListIterator.OfNodes(new ArrayList<NodeInfo>(children)), nodeTest);
        }
        return super.iterateAxis(axisNumber, nodeTest);
    }

    @Override
    public CharSequence getStringValueCS() {
        return Navigator.getStringValue(this);
    }
}
