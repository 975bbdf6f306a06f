package com.welromex.ee.stream.om;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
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
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * A FleetingNode is a node of a streamed document, as seen while the document streams past: it
 * knows its kind, name, type annotation, string value (for a leaf node) and its ancestors, but
 * not its children, siblings or descendants, which are not available. Nodes are numbered in the
 * order in which they are created, which is document order.
 */
public class FleetingNode implements NodeInfo {

    /**
     * One counter is shared by every streamed document and thread, so node numbers are unique
     * across all of them. The first node is numbered 1.
     */
    private static final AtomicInteger nextNodeNumber = new AtomicInteger();

    private final int nodeNumber = nextNodeNumber.incrementAndGet();
    private int nodeKind;
    private NodeName nodeName;
    private SchemaType typeAnnotation;
    private FleetingParentNode parent;
    /**
     * Leaf nodes whose value is never set have the empty string as their string value.
     */
    private CharSequence stringValue = "";

    public void setNodeKind(int kind) {
        this.nodeKind = kind;
    }

    public void setNodeName(NodeName name) {
        this.nodeName = name;
    }

    public NodeName getNodeName() {
        return nodeName;
    }

    public void setTypeAnnotation(SchemaType type) {
        this.typeAnnotation = type;
    }

    public void setParent(FleetingParentNode parent) {
        this.parent = parent;
    }

    public void setStringValue(CharSequence value) {
        this.stringValue = value;
    }

    /**
     * Get the sequence number of this node: nodes created later have higher numbers
     *
     * @return the node number
     */
    public int getNodeNumber() {
        return nodeNumber;
    }

    /**
     * Get the depth of this node: 0 for a root node, 1 for its children, and so on
     *
     * @return the number of ancestors of this node
     */
    public int getDepth() {
        // This walks the parent chain on every call, so its cost grows with depth.
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    @Override
    public int getNodeKind() {
        return nodeKind;
    }

    @Override
    public SchemaType getSchemaType() {
        // With no annotation set, the NodeInfo default schema type is used.
        return typeAnnotation == null ? NodeInfo.super.getSchemaType() : typeAnnotation;
    }

    @Override
    public TreeInfo getTreeInfo() {
        // A node whose root is not a FleetingDocumentNode has no tree info.
        return getRoot() instanceof FleetingDocumentNode ? ((FleetingDocumentNode) getRoot()).getTreeInfo() : null;
    }

    @Override
    public String getSystemId() {
        // The system id always comes from the ancestors; a node with no parent has none.
        return parent == null ? null : parent.getSystemId();
    }

    /**
     * This is ignored, because the system id is inherited from the document node.
     */
    @Override
    public void setSystemId(String systemId) {
    }

    @Override
    public String getBaseURI() {
        return getSystemId();
    }

    @Override
    public Location saveLocation() {
        // The node serves as its own location, so no separate location object is made.
        return this;
    }

    @Override
    public int compareOrder(NodeInfo other) {
        if (other instanceof FleetingNode) {
            // Creation order is document order, so comparing node numbers is enough. For example,
            // node 5 precedes node 9 and the result is negative.
            return Integer.compare(nodeNumber, ((FleetingNode) other).nodeNumber);
        }
        // When the other node is not a fleeting node, the generic comparison is used.
        return Navigator.compareOrder(this, other);
    }

    @Override
    public boolean hasFingerprint() {
        // Callers must not rely on a fingerprint being held; getFingerprint allocates one from the
        // name pool on each call.
        return false;
    }

    @Override
    public int getFingerprint() {
        if (nodeName == null) {
            // Unnamed nodes, such as comments and text, have no fingerprint.
            return -1;
        }
        return getConfiguration().getNamePool().allocateFingerprint(getURI(), getLocalPart());
    }

    @Override
    public String getLocalPart() {
        return nodeName == null ? "" : nodeName.getLocalPart();
    }

    @Override
    public String getURI() {
        return nodeName == null ? "" : nodeName.getURI();
    }

    @Override
    public String getDisplayName() {
        return nodeName == null ? "" : nodeName.getDisplayName();
    }

    @Override
    public String getPrefix() {
        return nodeName == null ? "" : nodeName.getPrefix();
    }

    @Override
    public FleetingParentNode getParent() {
        return parent;
    }

    /**
     * Only the axes that look upwards (and the attribute axis of an element) can be navigated:
     * the children, siblings and descendants of a streamed node are not available, so those axes
     * are empty.
     */
    @Override
    public AxisIterator iterateAxis(int axisNumber, Predicate<? super NodeInfo> nodeTest) {
        switch (axisNumber) {
            case AxisInfo.ANCESTOR:
            case AxisInfo.ANCESTOR_OR_SELF:
            case AxisInfo.PARENT:
            case AxisInfo.SELF:
            case AxisInfo.NAMESPACE:
                // These axes need only parent links, which every fleeting node keeps.
                return Navigator.iterateAxis(this, axisNumber, nodeTest);
            default:
                // Children, siblings and descendants are never held, so these axes yield nothing
                // rather than an error.
                return EmptyIterator.ofNodes();
        }
    }

    @Override
    public String getAttributeValue(String uri, String local) {
        return null;
    }

    @Override
    public NodeInfo getRoot() {
        return parent == null ? this : parent.getRoot();
    }

    @Override
    public boolean hasChildNodes() {
        return false;
    }

    @Override
    public void generateId(FastStringBuffer buffer) {
        // Node number 42 gives "s42". Ids are unique across documents because the counter is
        // global.
        buffer.append("s");
        buffer.append(Integer.toString(nodeNumber));
    }

    @Override
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return null;
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return null;
    }

    @Override
    public String getStringValue() {
        return getStringValueCS().toString();
    }

    @Override
    public CharSequence getStringValueCS() {
        return stringValue;
    }

    @Override
    public AtomicSequence atomize() {
        // Comments and processing instructions atomize to xs:string. All other kinds atomize to
        // xs:untypedAtomic, whatever their type annotation. For a parent node, the call to
        // getStringValueCS throws.
        if (nodeKind == Type.COMMENT || nodeKind == Type.PROCESSING_INSTRUCTION) {
            return new StringValue(getStringValueCS());
        }
        return new UntypedAtomicValue(getStringValueCS());
    }
}
