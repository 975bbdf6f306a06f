package com.welromex.ee.domino;

import java.util.function.Predicate;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.PrependAxisIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.UntypedAtomicValue;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * A node in the XML parse tree representing an attribute. <br>Note that this is often not a persistent
 * node object, so node equality must be based on the node identity, not the object identity. Two nodes
 * are deemed equal if they have the same parent and the same name.
 */
public class DominoAttr implements NodeInfo {

    /**
     * Instances wrap a DOM attribute on demand, so more than one wrapper may exist for the same
     * attribute.
     */
    private DominoTree tree;
    private DominoNode parent;
    private final Attr domAttr;

    /**
     * Constructor
     *
     * @param tree the tree containing this attribute
     * @param parent the element node that owns this attribute
     * @param domAttr the actual DOM Attribute object
     */

    public DominoAttr(DominoTree tree, DominoNode parent, Attr domAttr) {
        this.tree = tree;
        this.parent = parent;
        this.domAttr = domAttr;
    }

    /**
     * Return the (apparent) type annotation of the node. For an attribute whose type has not
     * been validated, it is xs:untypedAtomic, which is always the case here.
     */

    public SchemaType getSchemaType() {
        // Content is never validated, so the annotation is always xs:untypedAtomic.
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }

    /**
     * Determine the Effective Boolean Value of the node. This is always true.
     */

    public boolean effectiveBooleanValue() throws XPathException {
        return true;
    }

    /**
     * Get the TreeInfo object representing global information about the tree
     * to which this node belongs
     */

    public TreeInfo getTreeInfo() {
        return tree;
    }

    /**
     * Return the type of node.
     *
     * @return Type.ATTRIBUTE
     */

    public int getNodeKind() {
        return Type.ATTRIBUTE;
    }

    /**
     * Determine whether this is the same node as another node: two attribute nodes are
     * the same if they have the same parent and the same name.
     *
     * @return true if this Node object and the supplied Node object
     * represent the same node in the tree.
     */

    public boolean equals(Object other) {
        // Identity rests on the parent and the expanded name, not on the object, because wrappers
        // are not persistent. hashCode is derived from the expanded name, so it agrees with equals.
        return other instanceof DominoAttr && parent.equals(((DominoAttr)other).parent)
                && getLocalPart().equals(((DominoAttr)other).getLocalPart())
                && getURI().equals(((DominoAttr)other).getURI());
    }

    public int hashCode() {
        return getLocalPart().hashCode() ^ getURI().hashCode();
    }

    /**
     * Get the system ID for the entity containing the node.
     */
    public String getSystemId() {
        return tree.getSystemId();
    }

    /**
     * Get the base URI for the node.
     */

    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    /**
     * Determine the relative position of this node and another node, in document order.
     * The other node will always be in the same tree.
     *
     * @param other The other node, whose position is to be compared with this
     *              node
     * @return -1 if this node precedes the other node, +1 if it follows the
     *         other node, or 0 if they are the same node. (In this case, isSameNode() will always
     *         return true, and the two nodes will produce the same result for generateId())
     */

    public int compareOrder(NodeInfo other) {
        Node otherDomNode;
        if (other instanceof DominoAttr) {
            otherDomNode = ((DominoAttr)other).domAttr;
        } else if (other instanceof DominoNode) {
            otherDomNode = ((DominoNode)other).getDomNode();
        } else {
            // Other node kinds are compared from their own side and the sign is reversed.
            return -other.compareOrder(this);
        }

        // A cheap identity test comes before the DOM call.
        if (equals(other)) {
            // quick exit in the common case where the same node is requested twice
            return 0;
        }

        // Different nodes for the same underlying DOM object won't be found by equals()
        // but will still be detected by compareDocumentPosition().
        synchronized(domAttr) {
            int relationship = domAttr.compareDocumentPosition(otherDomNode);
            // PRECEDING or CONTAINS means the other node comes first, so this node sorts after it.
            if ((relationship & (Node.DOCUMENT_POSITION_PRECEDING | Node.DOCUMENT_POSITION_CONTAINS)) != 0) {
                // the other node precedes or contains this one
                return +1;
            } else if ((relationship & (Node.DOCUMENT_POSITION_FOLLOWING | Node.DOCUMENT_POSITION_CONTAINED_BY)) != 0) {
                return -1;
            }
        }
        // Reached only if the DOM reports no ordering relation, which for nodes in one tree should
        // not happen.
        throw new AssertionError(); // impossible
    }

    /**
     * Ask whether the node has a fingerprint. Always false for this node.
     *
     * @return false
     */

    public boolean hasFingerprint() {
        return false;
    }

    /**
     * Get the fingerprint of the node's name. Not available for this node.
     *
     * @return -1
     */

    public int getFingerprint() {
        return -1;
    }

    /**
     * Get the local part of the name of this node. This is the name after the ":" if any.
     *
     * @return the local part of the name. For an unnamed node, return an empty string.
     */

    public String getLocalPart() {
        // For a DOM level 1 attribute created without namespace support the DOM local name is null,
        // so the whole node name is used instead, as the Erector does for elements.
        String local = domAttr.getLocalName();    // returns null if no namespaces
        return local == null ? domAttr.getNodeName() : local;
    }

    /**
     * Get the URI part of the name of this node. This is the URI corresponding to the
     * prefix, or the URI of the default namespace if appropriate.
     *
     * @return The URI of the namespace of this node, or an empty string if the attribute
     *         is in no namespace.
     */

    public String getURI() {
        String uri = domAttr.getNamespaceURI();
        // DOM gives null for no namespace; the empty string is returned instead, as XDM expects.
        return uri == null ? "" : uri;
    }

    /**
     * Get the display name of this node. For elements and attributes this is [prefix:]local-name.
     * For unnamed nodes, it is an empty string.
     *
     * @return The display name of this node.
     *         For a node with no name, return an empty string.
     */

    public String getDisplayName() {
        return domAttr.getNodeName();  // returns prefix:local (or just local if no namespace)
    }

    /**
     * Get the prefix of the name of the node. This is defined only for elements and attributes.
     * If the node has no prefix, or for other kinds of node, return a zero-length string.
     *
     * @return The prefix of the name of the node.
     */

    public String getPrefix() {
        String name = domAttr.getNodeName();
        // The prefix is taken from the qualified name, so "xml:lang" gives "xml" and "id" gives
        // "".
        int colon = name.indexOf(':');
        if (colon < 0) {
            return "";
        } else {
            return name.substring(0, colon);
        }
    }

    /**
     * Get the parent node
     */

    public NodeInfo getParent() {
        return parent;
    }

    /**
     * Return an enumeration over the nodes reached by the given axis from this node
     *
     * @param axisNumber The axis to be iterated over
     * @param nodeTest   A pattern to be applied to the returned nodes
     * @return an AxisIterator that scans the nodes reached by the axis in turn.
     */

    public AxisIterator iterateAxis(final int axisNumber, final Predicate<? super NodeInfo> nodeTest) {
        switch (axisNumber) {
            case AxisInfo.ANCESTOR:
                // An attribute's ancestors are its parent element and that element's ancestors.
                return parent.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest);
            case AxisInfo.ANCESTOR_OR_SELF:
                if (nodeTest.test(this)) {
                    // The attribute is prepended only if it passes the test; the parent's own walk
                    // applies the test to the rest.
                    return new PrependAxisIterator(this, parent.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest));
                }
                return parent.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest);
            // Attributes have no attributes, children, siblings or namespace nodes, so these axes
            // are always empty.
            case AxisInfo.ATTRIBUTE:
                return EmptyIterator.ofNodes();
            case AxisInfo.CHILD:
            case AxisInfo.DESCENDANT:
            case AxisInfo.DESCENDANT_OR_SELF:
                return EmptyIterator.ofNodes();
            case AxisInfo.FOLLOWING:
                return new Navigator.AxisFilter(new Navigator.FollowingEnumeration(this),
                                                nodeTest);
            case AxisInfo.FOLLOWING_SIBLING:
                return EmptyIterator.ofNodes();
            case AxisInfo.PARENT:
                return Navigator.filteredSingleton(parent, nodeTest);
            case AxisInfo.PRECEDING:
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, false),
                                                nodeTest);
            case AxisInfo.PRECEDING_SIBLING:
                return EmptyIterator.ofNodes();
            // The flag makes the preceding enumeration include ancestors.
            case AxisInfo.PRECEDING_OR_ANCESTOR:
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, true),
                                                nodeTest);
            case AxisInfo.SELF:
                return Navigator.filteredSingleton(this, nodeTest);
            case AxisInfo.NAMESPACE:
                return EmptyIterator.ofNodes();
            default:
                // Any axis number outside the known set is rejected instead of being treated as
                // empty.
                throw new IllegalArgumentException("Unknown axis number " + axisNumber);
        }
    }

    /**
     * Return the string value of the node. The interpretation of this depends on the type
     * of node. For an attribute it is the attribute value.
     *
     * @return the attribute value
     */

    public String getStringValue() {
        return domAttr.getValue();
    }

    public CharSequence getStringValueCS() {
        return domAttr.getValue();
    }

    /**
     * Get the value of a given attribute of this node
     *
     * @param uri       the namespace URI of the attribute name. Supply the empty string for an attribute
     *                  that is in no namespace
     * @param localname the local name of the attribute
     * @return the attribute value if it exists, or null if not
     */

    public String getAttributeValue(String uri, String localname) {
        return null;   // attributes don't have attributes
    }

    /**
     * Get the root node
     */

    public NodeInfo getRoot() {
        return getParent().getRoot();
    }

    /**
     * Determine whether the node has any children. Always false for an attribute.
     */

    public boolean hasChildNodes() {
        return false;
    }

    /**
     * Get a character string that uniquely identifies this node.
     *
     * @param buffer the buffer to which the identifier is appended
     */

    public void generateId(FastStringBuffer buffer) {
        // The parent's id plus the name fingerprint gives a stable id, because an element cannot
        // carry two attributes with the same expanded name.
        getParent().generateId(buffer);
        buffer.append("a");
        // Allocating the fingerprint may add the name to the shared name pool.
        buffer.append(Integer.toString(tree.getNamePool().allocateFingerprint(getURI(), getLocalPart())));
    }

    /**
     * Get all namespace declarations and undeclarations defined on this node.
     *
     * @param buffer ignored
     * @return null, since this node is not an element
     */

    /*@Nullable*/
    public NamespaceBinding[] getDeclaredNamespaces(/*@Nullable*/ NamespaceBinding[] buffer) {
        return null;
    }

    public NamespaceMap getAllNamespaces() {
        return null;
    }

    public Location saveLocation() {
        return null;
    }

    public AtomicSequence atomize() throws XPathException {
        // Untyped attributes atomize to xs:untypedAtomic holding their string value.
        return new UntypedAtomicValue(getStringValue());
    }

    public void setSystemId(String systemId) {}
}
