// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;

/**
 * A copy of a subtree made without copying: each node wraps a node of the original, and the node
 * that was copied becomes a parentless root.
 */
public class VirtualCopy implements NodeInfo {

    private final NodeInfo original;
    private final VirtualCopy root;
    private final GenericTreeInfo tree;

    private VirtualCopy(NodeInfo original, VirtualCopy root) {
        this.original = original;
        if (root == null) {
            this.root = this;
            this.tree = new GenericTreeInfo(original.getTreeInfo().getConfiguration());
            this.tree.setRootNode(this);
        } else {
            this.root = root;
            this.tree = root.tree;
        }
    }

    public static VirtualCopy makeVirtualCopy(NodeInfo original) {
        return new VirtualCopy(original, null);
    }

    private VirtualCopy wrap(NodeInfo node) {
        return node == null ? null : new VirtualCopy(node, root);
    }

    /**
     * This reads the whole underlying axis and wraps every node before the first one is returned,
     * whereas Saxon's VirtualCopy wraps each node as its iterator advances.
     */
    private AxisIterator wrapAll(AxisIterator base, Predicate<? super NodeInfo> test) {
        List<NodeInfo> list = new ArrayList<>();
        NodeInfo n;
        while ((n = base.next()) != null) {
            list.add(wrap(n));
        }
        return new Navigator.AxisFilter(new ListIterator.OfNodes(list), test);
    }

    @Override
    public TreeInfo getTreeInfo() {
        return tree;
    }

    @Override
    public int getNodeKind() {
        return original.getNodeKind();
    }

    @Override
    public SchemaType getSchemaType() {
        return original.getSchemaType();
    }

    @Override
    public String getSystemId() {
        return original.getSystemId();
    }

    @Override
    public void setSystemId(String systemId) {
    }

    @Override
    public String getBaseURI() {
        return original.getBaseURI();
    }

    @Override
    public int getLineNumber() {
        return original.getLineNumber();
    }

    @Override
    public int getColumnNumber() {
        return original.getColumnNumber();
    }

    @Override
    public Location saveLocation() {
        return this;
    }

    @Override
    public int compareOrder(NodeInfo other) {
        if (other instanceof VirtualCopy && ((VirtualCopy) other).root == root) {
            return original.compareOrder(((VirtualCopy) other).original);
        }
        return Navigator.compareOrder(this, other);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VirtualCopy
                && ((VirtualCopy) other).root == root
                && ((VirtualCopy) other).original.equals(original);
    }

    @Override
    public int hashCode() {
        return original.hashCode() ^ System.identityHashCode(root);
    }

    @Override
    public boolean hasFingerprint() {
        return original.hasFingerprint();
    }

    @Override
    public int getFingerprint() {
        return original.getFingerprint();
    }

    @Override
    public String getLocalPart() {
        return original.getLocalPart();
    }

    @Override
    public String getURI() {
        return original.getURI();
    }

    @Override
    public String getDisplayName() {
        return original.getDisplayName();
    }

    @Override
    public String getPrefix() {
        return original.getPrefix();
    }

    @Override
    public NodeInfo getParent() {
        if (this == root || original.equals(root.original)) {
            return null;
        }
        return wrap(original.getParent());
    }

    @Override
    public AxisIterator iterateAxis(int axisNumber, Predicate<? super NodeInfo> nodeTest) {
        switch (axisNumber) {
            case AxisInfo.CHILD:
            case AxisInfo.ATTRIBUTE:
                return wrapAll(original.iterateAxis(axisNumber, n -> true), nodeTest);
            case AxisInfo.NAMESPACE:
                return NamespaceNode.makeIterator(this, nodeTest);
            default:
                return Navigator.iterateAxis(this, axisNumber, nodeTest);
        }
    }

    @Override
    public String getAttributeValue(String uri, String local) {
        return original.getAttributeValue(uri, local);
    }

    @Override
    public NodeInfo getRoot() {
        return root;
    }

    @Override
    public boolean hasChildNodes() {
        return original.hasChildNodes();
    }

    @Override
    public void generateId(FastStringBuffer buffer) {
        buffer.append("v" + System.identityHashCode(root));
        original.generateId(buffer);
    }

    @Override
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return original.getDeclaredNamespaces(buffer);
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return original.getAllNamespaces();
    }

    @Override
    public String getStringValue() {
        return original.getStringValue();
    }

    @Override
    public CharSequence getStringValueCS() {
        return original.getStringValueCS();
    }

    @Override
    public AtomicSequence atomize() throws XPathException {
        return original.atomize();
    }
}
