// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.linked;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * A node in the linked tree: each node knows its parent, and parent nodes hold a list of children.
 */
public abstract class NodeImpl implements MutableNodeInfo {

    private static final AtomicLong NEXT_ID = new AtomicLong();

    protected ParentNodeImpl parent;
    protected int index = -1; // position among the parent's children
    private final long nodeId = NEXT_ID.incrementAndGet();

    public NodeImpl getParent() {
        return parent;
    }

    public NodeInfo getRoot() {
        NodeImpl n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    public TreeInfo getTreeInfo() {
        NodeImpl root = (NodeImpl) getRoot();
        return root instanceof ParentNodeImpl ? ((ParentNodeImpl) root).treeInfo : null;
    }

    public Configuration getConfiguration() {
        return getTreeInfo().getConfiguration();
    }

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    public String getSystemId() {
        return parent == null ? null : parent.getSystemId();
    }

    public void setSystemId(String systemId) {
    }

    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    public int getLineNumber() {
        return parent == null ? -1 : parent.getLineNumber();
    }

    public int getColumnNumber() {
        return parent == null ? -1 : parent.getColumnNumber();
    }

    public Location saveLocation() {
        return this;
    }

    public int compareOrder(NodeInfo other) {
        return Navigator.compareOrder(this, other);
    }

    public boolean hasFingerprint() {
        return false;
    }

    public int getFingerprint() {
        if (getLocalPart().isEmpty()) {
            return -1;
        }
        return getNamePool().allocateFingerprint(getURI(), getLocalPart());
    }

    public String getLocalPart() {
        return "";
    }

    public String getURI() {
        return "";
    }

    public String getPrefix() {
        return "";
    }

    public String getDisplayName() {
        String p = getPrefix();
        return p.isEmpty() ? getLocalPart() : p + ":" + getLocalPart();
    }

    public AxisIterator iterateAxis(int axisNumber, Predicate<? super NodeInfo> nodeTest) {
        if (axisNumber == AxisInfo.CHILD || axisNumber == AxisInfo.ATTRIBUTE) {
            return EmptyIterator.ofNodes();
        }
        return Navigator.iterateAxis(this, axisNumber, nodeTest);
    }

    public Iterable<NodeInfo> children() {
        return children(n -> true);
    }

    public Iterable<NodeInfo> children(Predicate<? super NodeInfo> filter) {
        List<NodeInfo> list = new ArrayList<>();
        AxisIterator iter = iterateAxis(AxisInfo.CHILD, filter);
        NodeInfo n;
        while ((n = iter.next()) != null) {
            list.add(n);
        }
        return list;
    }

    public String getAttributeValue(String uri, String local) {
        return null;
    }

    public boolean hasChildNodes() {
        return false;
    }

    public void generateId(FastStringBuffer buffer) {
        buffer.append("L");
        buffer.append(Long.toString(nodeId));
    }

    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return new NamespaceBinding[0];
    }

    public NamespaceMap getAllNamespaces() {
        return null;
    }

    public String getStringValue() {
        return getStringValueCS().toString();
    }

    public AtomicSequence atomize() {
        return new UntypedAtomicValue(getStringValueCS());
    }

    // Updates. The kinds of node that do not hold a type, attributes or children ignore those updates.

    public void setTypeAnnotation(SchemaType type) {
    }

    public void setAttributes(AttributeMap attributes) {
    }

    public void insertChildren(NodeInfo[] source, boolean atStart, boolean inherit) {
    }

    public void insertSiblings(NodeInfo[] source, boolean before, boolean inherit) {
        if (parent != null) {
            parent.insertChildrenAt(before ? index : index + 1, source);
        }
    }

    public void addAttribute(NodeName name, SimpleType type, CharSequence value, int properties) {
    }

    public void replace(NodeInfo[] replacement, boolean inherit) {
        insertSiblings(replacement, true, inherit);
        delete();
    }

    public void rename(NodeName newName) {
    }

    public void delete() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }
}
