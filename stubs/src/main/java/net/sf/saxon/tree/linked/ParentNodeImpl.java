// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.linked;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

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

    @Override
    public void insertChildren(NodeInfo[] source, boolean atStart, boolean inherit) {
        // The inherit flag is ignored here; in Saxon it decides whether inserted elements take on
        // the namespaces in scope on this node.
        insertChildrenAt(atStart ? 0 : children.size(), source);
    }

    @Override
    public void replaceStringValue(CharSequence stringValue) {
        children.clear();
        if (stringValue.length() > 0) {
            addChild(new TextImpl(stringValue));
        }
    }

    /**
     * Insert copies of the given nodes as children, starting at the given position.
     */
    void insertChildrenAt(int at, NodeInfo[] source) {
        for (NodeInfo node : source) {
            NodeImpl copy = copyOf(node);
            copy.parent = this;
            children.add(at++, copy);
        }
        renumber();
    }

    void removeChild(NodeImpl child) {
        children.remove(child);
        child.parent = null;
        renumber();
    }

    private void renumber() {
        for (int i = 0; i < children.size(); i++) {
            children.get(i).index = i;
        }
    }

    /**
     * Make a copy, in the linked tree, of an element, text, comment or processing-instruction node
     */
    static NodeImpl copyOf(NodeInfo node) {
        switch (node.getNodeKind()) {
            case Type.ELEMENT: {
                AttributeMap atts = EmptyAttributeMap.getInstance();
                for (NodeInfo att : iterate(node, AxisInfo.ATTRIBUTE)) {
                    SchemaType type = att.getSchemaType();
                    atts = atts.put(new AttributeInfo(NameOfNode.makeName(att),
                            type instanceof SimpleType ? (SimpleType) type : BuiltInAtomicType.UNTYPED_ATOMIC,
                            att.getStringValue(), Loc.NONE, 0));
                }
                ElementImpl elem = new ElementImpl();
                elem.initialise(NameOfNode.makeName(node), node.getSchemaType(), atts, null, 0);
                elem.setNamespaceMap(node.getAllNamespaces());
                for (NodeInfo child : iterate(node, AxisInfo.CHILD)) {
                    elem.addChild(copyOf(child));
                }
                return elem;
            }
            case Type.COMMENT:
                return new CommentImpl(node.getStringValue());
            case Type.PROCESSING_INSTRUCTION:
                return new ProcInstImpl(node.getLocalPart(), node.getStringValue());
            default:
                return new TextImpl(node.getStringValueCS());
        }
    }

    private static List<NodeInfo> iterate(NodeInfo node, int axis) {
        List<NodeInfo> list = new ArrayList<>();
        AxisIterator iter = node.iterateAxis(axis, n -> true);
        NodeInfo n;
        while ((n = iter.next()) != null) {
            list.add(n);
        }
        return list;
    }
}
