// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

/**
 * A namespace node, made on demand from an element and one of its in-scope namespace bindings.
 */
public class NamespaceNode implements NodeInfo {

    private final NodeInfo element;
    private final NamespaceBinding nsBinding;
    private final int position;

    public NamespaceNode(NodeInfo element, NamespaceBinding nscode, int position) {
        this.element = element;
        this.nsBinding = nscode;
        this.position = position;
    }

    /**
     * Iterate over the in-scope namespaces of an element (the xml namespace first), keeping those
     * that satisfy the test.
     */
    public static AxisIterator makeIterator(NodeInfo element, Predicate<? super NodeInfo> test) {
        List<NodeInfo> nodes = new ArrayList<>();
        nodes.add(new NamespaceNode(element, NamespaceBinding.XML, 0));
        NamespaceMap map = element.getAllNamespaces();
        if (map != null) {
            for (NamespaceBinding b : map) {
                if (!b.getPrefix().equals("xml") && !b.getURI().isEmpty()) {
                    nodes.add(new NamespaceNode(element, b, nodes.size()));
                }
            }
        }
        return new Navigator.AxisFilter(new ListIterator.OfNodes(nodes), test);
    }

    @Override
    public TreeInfo getTreeInfo() {
        return element.getTreeInfo();
    }

    @Override
    public int getNodeKind() {
        return Type.NAMESPACE;
    }

    @Override
    public String getSystemId() {
        return element.getSystemId();
    }

    @Override
    public void setSystemId(String systemId) {
    }

    @Override
    public String getBaseURI() {
        return null;
    }

    @Override
    public Location saveLocation() {
        return this;
    }

    @Override
    public int compareOrder(NodeInfo other) {
        if (other instanceof NamespaceNode && element.equals(((NamespaceNode) other).element)) {
            return Integer.compare(position, ((NamespaceNode) other).position);
        }
        if (element.equals(other)) {
            return +1;
        }
        return Navigator.compareOrder(this, other);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespaceNode
                && element.equals(((NamespaceNode) other).element)
                && nsBinding.getPrefix().equals(((NamespaceNode) other).nsBinding.getPrefix());
    }

    @Override
    public int hashCode() {
        return element.hashCode() ^ nsBinding.getPrefix().hashCode();
    }

    @Override
    public boolean hasFingerprint() {
        return false;
    }

    @Override
    public int getFingerprint() {
        return -1;
    }

    @Override
    public String getLocalPart() {
        return nsBinding.getPrefix();
    }

    @Override
    public String getURI() {
        return "";
    }

    @Override
    public String getDisplayName() {
        return nsBinding.getPrefix();
    }

    @Override
    public String getPrefix() {
        return "";
    }

    @Override
    public NodeInfo getParent() {
        return element;
    }

    @Override
    public AxisIterator iterateAxis(int axisNumber, Predicate<? super NodeInfo> nodeTest) {
        switch (axisNumber) {
            case AxisInfo.ATTRIBUTE:
            case AxisInfo.CHILD:
            case AxisInfo.DESCENDANT:
            case AxisInfo.FOLLOWING_SIBLING:
            case AxisInfo.NAMESPACE:
            case AxisInfo.PRECEDING_SIBLING:
                return EmptyIterator.ofNodes();
            default:
                return Navigator.iterateAxis(this, axisNumber, nodeTest);
        }
    }

    @Override
    public String getAttributeValue(String uri, String local) {
        return null;
    }

    @Override
    public NodeInfo getRoot() {
        return element.getRoot();
    }

    @Override
    public boolean hasChildNodes() {
        return false;
    }

    @Override
    public void generateId(FastStringBuffer buffer) {
        element.generateId(buffer);
        buffer.append("n" + position);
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
        return nsBinding.getURI();
    }

    @Override
    public CharSequence getStringValueCS() {
        return nsBinding.getURI();
    }

    @Override
    public AtomicSequence atomize() {
        return new StringValue(nsBinding.getURI());
    }
}
