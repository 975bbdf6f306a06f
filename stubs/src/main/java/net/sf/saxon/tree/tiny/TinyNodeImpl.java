// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.tiny;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * A node of a tree built by the TinyBuilder. Nodes are numbered in document order within their
 * tree (attributes are numbered separately).
 */
public class TinyNodeImpl implements NodeInfo {

    /** One letter per node kind, used in generated ids. */
    public static final char[] NODE_LETTER =
            {'x', 'e', 'a', 't', 'x', 'x', 'x', 'p', 'c', 'r', 'x', 'x', 'x', 'n'};

    final GenericTreeInfo tree;
    final int nodeNr;
    final short kind;
    NodeName nodeName;
    SchemaType type;
    TinyNodeImpl parent;
    List<TinyNodeImpl> children;
    List<TinyNodeImpl> attributes;
    NamespaceMap namespaces;
    StringBuilder value;
    String systemId;
    int lineNumber = -1;
    int columnNumber = -1;

    TinyNodeImpl(GenericTreeInfo tree, int nodeNr, short kind) {
        this.tree = tree;
        this.nodeNr = nodeNr;
        this.kind = kind;
    }

    public int getNodeNumber() {
        return nodeNr;
    }

    @Override
    public TreeInfo getTreeInfo() {
        return tree;
    }

    @Override
    public int getNodeKind() {
        return kind;
    }

    @Override
    public SchemaType getSchemaType() {
        return type;
    }

    @Override
    public String getSystemId() {
        if (systemId != null) {
            return systemId;
        }
        return parent == null ? tree.getSystemId() : parent.getSystemId();
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public int getColumnNumber() {
        return columnNumber;
    }

    @Override
    public Location saveLocation() {
        return this;
    }

    @Override
    public int compareOrder(NodeInfo other) {
        if (other instanceof TinyNodeImpl && ((TinyNodeImpl) other).tree == tree
                && kind != Type.ATTRIBUTE && other.getNodeKind() != Type.ATTRIBUTE) {
            return Integer.compare(nodeNr, ((TinyNodeImpl) other).nodeNr);
        }
        return Navigator.compareOrder(this, other);
    }

    @Override
    public boolean hasFingerprint() {
        // This is always false here, while Saxon's tiny nodes report true because their names are
        // held as name-pool fingerprints.
        return false;
    }

    @Override
    public int getFingerprint() {
        if (nodeName == null) {
            return -1;
        }
        return tree.getConfiguration().getNamePool().allocateFingerprint(getURI(), getLocalPart());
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
    public TinyNodeImpl getParent() {
        return parent;
    }

    @Override
    public AxisIterator iterateAxis(int axisNumber, Predicate<? super NodeInfo> nodeTest) {
        if (axisNumber == AxisInfo.CHILD || axisNumber == AxisInfo.ATTRIBUTE) {
            List<TinyNodeImpl> list = axisNumber == AxisInfo.CHILD ? children : attributes;
            if (list == null) {
                return EmptyIterator.ofNodes();
            }
            return new Navigator.AxisFilter(new ListIterator.OfNodes(new ArrayList<NodeInfo>(list)), nodeTest);
        }
        return Navigator.iterateAxis(this, axisNumber, nodeTest);
    }

    @Override
    public String getAttributeValue(String uri, String local) {
        if (attributes != null) {
            for (TinyNodeImpl a : attributes) {
                if (a.getLocalPart().equals(local) && a.getURI().equals(uri)) {
                    return a.getStringValue();
                }
            }
        }
        return null;
    }

    @Override
    public NodeInfo getRoot() {
        TinyNodeImpl n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    @Override
    public boolean hasChildNodes() {
        return children != null && !children.isEmpty();
    }

    @Override
    public void generateId(FastStringBuffer buffer) {
        // The tree part of the id is the tree's identity hash code, not the document number that
        // Saxon uses.
        buffer.append("t");
        buffer.append(Integer.toString(System.identityHashCode(tree)));
        buffer.cat(NODE_LETTER[kind]);
        buffer.append(Integer.toString(nodeNr));
    }

    @Override
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        List<NamespaceBinding> list = new ArrayList<>();
        if (namespaces != null) {
            NamespaceMap parentMap = parent == null ? null : parent.namespaces;
            for (NamespaceBinding b : namespaces) {
                String inherited = parentMap == null ? null : parentMap.getURI(b.getPrefix());
                if (!b.getURI().equals(inherited)) {
                    list.add(b);
                }
            }
        }
        return list.toArray(new NamespaceBinding[0]);
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return namespaces;
    }

    @Override
    public String getStringValue() {
        return getStringValueCS().toString();
    }

    @Override
    public CharSequence getStringValueCS() {
        if (kind == Type.ELEMENT || kind == Type.DOCUMENT) {
            return Navigator.getStringValue(this);
        }
        return value == null ? "" : value.toString();
    }

    @Override
    public AtomicSequence atomize() {
        if (kind == Type.COMMENT || kind == Type.PROCESSING_INSTRUCTION || kind == Type.NAMESPACE) {
            return new StringValue(getStringValueCS());
        }
        return new UntypedAtomicValue(getStringValueCS());
    }
}
