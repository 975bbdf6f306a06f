package com.welromex.ee.domino;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.PrependAxisIterator;
import net.sf.saxon.tree.iter.SingleNodeIterator;
import net.sf.saxon.tree.tiny.AncestorIterator;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.tree.wrapper.VirtualNode;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node in the Domino tree. It wraps a node in the conventional DOM model.
 * The data for nodes is held in arrays maintained by the containing tree.
 */

public class DominoNode implements NodeInfo, VirtualNode {

    /**
     * Owning tree; nodeNr indexes its parallel arrays, so the node is meaningful only with this
     * tree.
     */
    private DominoTree tree;
    private int nodeNr;
    /**
     * Null until getParent first computes it, unless the constructor or setParentNode supplied a
     * parent that overrides the tree structure.
     */
    private DominoNode parent;      // different parent in case of siblings

    /**
     * Create a node within a tree
     * @param tree the containing tree
     * @param nodeNr the nodeNr in the tree
     */

    public DominoNode(DominoTree tree, int nodeNr) {
        this.tree = tree;
        this.nodeNr = nodeNr;
    }

    /**
     * Create a node within a tree
     * @param tree the containing tree
     * @param nodeNr the nodeNr in the tree
     * @param parent the parent node, which may not be the same as the parent in the tree (virtual elements)
     */

    public DominoNode(DominoTree tree, int nodeNr, DominoNode parent) {
        this.tree = tree;
        this.nodeNr = nodeNr;
        this.parent = parent;
    }

    /**
     * Get the node number of the node in the tree
     * @return the node number in the tree, which in addition to identifying the node,
     * is also used as an index into the arrays maintained by the containing tree
     */

    public final int getNodeNr() {
        return nodeNr;
    }

    /**
     * Set the parent node, in cases where the parent is not defined by the position in the tree
     * @param parent the parent node
     */

    protected void setParentNode(DominoNode parent) {
        this.parent = parent;
    }

    /**
     * Get the effective boolean value of this node, which is always true
     *
     * @return true
     */

    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        return true;
    }

    /**
     * Get the wrapped DOM node
     *
     * @return the wrapped DOM node
     */

    public Node getDomNode() {
        return tree.getDomNode(nodeNr);
    }

    /**
     * Compare the position of this Node with another Node in document order.
     *
     * @param other the other node, whose position is to be compared with this
     *               node
     * @return -1 if this node precedes the other node, +1 if it follows the
     *         other node, or 0 if they are the same node. (In this case,
     *         isSameNode() will always return true).
     * @throws NullPointerException if the other node is null
     */

    @Override
    public int compareOrder(NodeInfo other) {
        if (other instanceof DominoNode) {
            // Nodes are numbered in document order as they are added, so comparing numbers gives
            // document order; both are non-negative, so the subtraction cannot overflow.
            int c = nodeNr - ((DominoNode)other).nodeNr;
            // We return a single digit result
            return Integer.compare(c, 0);

        } else if (other instanceof DominoAttr) {
            // Attribute and namespace nodes hold the ordering logic, so the comparison is
            // delegated and the sign reversed.
            return -other.compareOrder(this);
        } else if (other instanceof NamespaceNode) {
            return -other.compareOrder(this);

        } else {
            // Any other NodeInfo implementation is unexpected here; a null argument fails earlier
            // with a NullPointerException from getClass.
            throw new AssertionError(other.getClass());
        }
    }

    /**
     * Tests whether the given node is this node or lies in its subtree; an attribute counts as
     * inside the subtree of its owning element.
     */
    public boolean isAncestorOrSelf(NodeInfo d) {
        if (d instanceof DominoAttr) {
            return isAncestorOrSelf(d.getParent());
        }
        if (d instanceof DominoNode) {
             if (tree != ((DominoNode)d).tree) {
                 return false;
             }
             int dn = ((DominoNode)d).nodeNr;
             // An ancestor always has a smaller node number than its descendants.
             if (nodeNr > dn) {
                 return false;
             }
             if (nodeNr == dn) {
                 return true;
             }
             // Equality was handled above, so a childless node cannot be a proper ancestor.
             if (!hasChildNodes()) {
                 return false;
             }
             // A descendant must be strictly deeper than its ancestor.
             if (tree.depth[nodeNr] >= tree.depth[dn]) {
                 return false;
             }
             // Climbs back pointers from this node to find the first node after its subtree; the
             // other node is inside exactly when that node comes after it or none exists. Example:
             // next[3] = 7 gives true for node 5 and false for node 8.
             int n = nodeNr;
             while (true) {
                 int nextSib = tree.next[n];
                 if (nextSib < 0 || nextSib > dn) {
                     return true;
                 }
                 if (tree.depth[nextSib] == 0) {
                     return true;
                 }
                 // a real following sibling before the other node means it is outside this subtree;
                 // a backwards pointer leads to the parent
                 if (nextSib >= n) {
                     return false;
                 }
                 n = nextSib;
             }
        }
        return false;
    }

    /**
     * Generate a unique identifier of this node.
     *
     * @param buffer to hold the id value
     */

    @Override
    public void generateId(FastStringBuffer buffer) {
        // Produces "d", the document number, a letter for the node kind, then the node number; the
        // document number keeps ids distinct across trees.
        buffer.append("d");
        buffer.append(Long.toString(tree.getDocumentNumber()));
        buffer.cat(TinyNodeImpl.NODE_LETTER[getNodeKind()]);
        buffer.append(Integer.toString(nodeNr));
    }

    /**
     * Get the value of the attribute with a given name. If there is no attribute with the given
     * name, return null
     *
     * @param uri the namespace of the attribute name. "" if no namespace
     * @param local the local part of the attribute name.
     * @return the value of the attribute, if it exists, otherwise null
     */

    @Override
    public String getAttributeValue(String uri, String local) {
        // Avoids the DOM lookup for non-elements and for elements not flagged with attributes when
        // the tree was built.
        if (hasAttributes()) {
            // DOM getNamedItemNS expects null for "no namespace"; uri itself must not be null, as
            // isEmpty is called on it.
            uri = uri.isEmpty() ? null : uri;
            Node att = getDomNode().getAttributes().getNamedItemNS(uri, local);
            return att == null ? null : att.getNodeValue();
        }
        return null;
    }

    /**
     * Get the base URI for the node.
     *
     * @return the base URI of the node
     */

    /*@Nullable*/
    @Override
    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    @Override
    public net.sf.saxon.om.NamespaceBinding[] getDeclaredNamespaces(net.sf.saxon.om.NamespaceBinding[] buffer) {
        // Callers must use getAllNamespaces on this tree.
        throw new UnsupportedOperationException();
    }


    /**
     * Get all the namespace bindings for this node.
     *
     * @return the namespace map held by the tree for this node
     */

    @Override
    public NamespaceMap getAllNamespaces() {
        return tree.getNamespaceMap(nodeNr);
    }

    /**
     * Get the display name of this node. For elements and attributes this is [prefix:]localname.
     * For unnamed nodes, it is an empty string.
     *
     * @return The display name of this node.
     *         For a node with no name, return an empty string.
     */

    @Override
    public String getDisplayName() {
        if (getNodeKind() == Type.ELEMENT) {
            // The DOM node name includes any prefix exactly as written in the document.
            return getDomNode().getNodeName();
        } else if (getNodeKind() == Type.PROCESSING_INSTRUCTION) {
            return getLocalPart();
        } else {
            return "";
        }
    }

    /**
     * Get the fingerprint of the node, used for matching names. This
     * will always be -1 for a text or comment node.
     *
     * @return an integer fingerprint; two nodes with the same fingerprint have
     *         either the same name or (for unnamed nodes) the same node kind.
     *         Return -1 if the node is unnamed.
     * @see net.sf.saxon.om.NamePool for a fuller description of fingerprints
     */

    @Override
    public int getFingerprint() {
        return tree.getFingerprint(nodeNr);
    }

    /**
     * Get line number
     *
     * @return the line number of the node in its original source document; or -1 if not available
     */

    @Override
    public int getLineNumber() {
        return -1;
    }

    /**
     * Get the local part of the name of this node. This is the name after the ":" if any.
     *
     * @return the local part of the name. For an unnamed node, returns "".
     */

    @Override
    public String getLocalPart() {
        try {
            int f = getFingerprint();
            // A fingerprint of -1 marks an unnamed node, whose local part is "".
            return f == -1 ? "" : tree.getNamePool().getLocalName(f);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Get the nodeType of the node. This will be one of the values Type.DOCUMENT,
     * Type.ELEMENT, etc.
     *
     * @return an integer representing the node type. These integer values are the
     *         same as those used in the DOM
     * @see net.sf.saxon.type.Type
     */

    @Override
    public int getNodeKind() {
        return tree.getNodeKind(nodeNr);
    }

    /**
     * Get the parent node of this node.
     *
     * @return The Node object describing the containing element or root node.
     */

    /*@Nullable*/
    @Override
    public DominoNode getParent() {
        // A parent supplied explicitly takes precedence over the structural parent derived from
        // the tree arrays.
        if (parent != null) {
            return parent;
        }
        int p = tree.getParentNodeNr(nodeNr);
        if (p == -1) {
            // Depth 0 gives -1; storing null means that for the root this lookup repeats on every
            // call.
            parent = null;
        } else {
            // getNode creates a new wrapper each time, so the cache is per DominoNode instance.
            parent = tree.getNode(p);
        }
        return parent;

    }

    /**
     * Get the prefix part of the name of this node. This is the name before the ":" if any.
     *
     * @return the prefix part of the name. For an unnamed node, return the empty string.
     */

    @Override
    public String getPrefix() {
        if (getNodeKind() == Type.ELEMENT) {
            String name = getDomNode().getNodeName();
            // The prefix is the text before the first colon of the DOM node name; names without a
            // colon have prefix "".
            int colon = name.indexOf(':');
            if (colon < 0) {
                return "";
            } else {
                return name.substring(0, colon);
            }
        } else {
            return "";
        }
    }

    /**
     * Find the root node of this tree
     *
     * @return the NodeInfo representing the root of this tree
     */
    @Override
    public DominoNode getRoot() {
        return tree.getRootNode();
    }


    /**
     * Get the SystemId of the document containing the node.
     *
     * @return the system Id
     */

    @Override
    public String getSystemId() {
        return tree.getSystemId();
    }

    /**
     * Get the TreeInfo corresponding to this Node
     *
     * @return the TreeInfo
     */

    @Override
    public TreeInfo getTreeInfo() {
        return tree;
    }

    /**
     * Get the URI part of the name of this node. This is the URI corresponding to the
     * prefix, or the URI of the default namespace if appropriate.
     *
     * @return The URI of the namespace of this node. For an unnamed node, or for
     *         an element or attribute in the default namespace, return an empty
     *         string.
     */

    /*@NotNull*/
    @Override
    public String getURI() {
        int fp = getFingerprint();
        return (fp == -1 ? "" : tree.getNamePool().getURI(fp));
    }

    /**
     * Determine whether the node has any children. <br />
     * Note: the result is equivalent to
     * <code>getFirstChild()!=null</code>.
     *
     * @return True if the node has one or more children
     */

    @Override
    public boolean hasChildNodes() {
        int kind = getNodeKind();
        // Nodes are stored in document order, so a first child, if any, is always the next node
        // number and is one level deeper.
        return (kind == Type.ELEMENT || kind == Type.DOCUMENT) && tree.depth[nodeNr+1] > tree.depth[nodeNr];
    }

    public boolean hasAttributes() {
        // HAS_ATTRIBUTES and HAS_NAMESPACES are flag bits set in nameCode when the tree is built.
        return getNodeKind() == Type.ELEMENT && (tree.nameCode[nodeNr] & DominoTree.HAS_ATTRIBUTES) != 0;
    }

    public boolean hasNamespaces() {
        return getNodeKind() == Type.ELEMENT && (tree.nameCode[nodeNr] & DominoTree.HAS_NAMESPACES) != 0;
    }

    @Override
    public boolean hasFingerprint() {
        return true;
    }

    /**
     * Equality is by tree identity and node number, so separate wrappers for the same node compare
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        //noinspection SimplifiableIfStatement,EqualsWhichDoesntCheckParameterClass
        return other instanceof DominoNode &&
                ((DominoNode) other).tree == tree &&
                ((DominoNode) other).nodeNr == nodeNr;
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(tree) + nodeNr;
    }

    @Override
    public AxisIterator iterateAxis(int axisNumber, Predicate<? super NodeInfo> predicate) {
        // Fast paths apply only to NodeTest predicates; any other predicate is handled by
        // filtering the unrestricted axis at the end.
        if (predicate instanceof NodeTest) {
            DominoNode startNode = this;

            NodeTest nodeTest = (NodeTest)predicate;
            int type = getNodeKind();
            switch (axisNumber) {

                case AxisInfo.ANCESTOR:
                    return new AncestorIterator(startNode, nodeTest);

                case AxisInfo.ANCESTOR_OR_SELF:
                    AxisIterator ancestors = new AncestorIterator(startNode, nodeTest);
                    // Self is prepended only when it passes the test itself.
                    if (nodeTest.test(startNode)) {
                        return new PrependAxisIterator(startNode, ancestors);
                    } else {
                        return ancestors;
                    }

                case AxisInfo.ATTRIBUTE: {
                    if (!hasAttributes()) {
                        return EmptyIterator.ofNodes();
                    }
                    Node element = getDomNode();
                    if (nodeTest instanceof NameTest) {
                        String uri = ((NameTest) nodeTest).getNamespaceURI();
                        // DOM uses null rather than "" for the absent namespace.
                        if (uri.isEmpty()) {
                            uri = null;
                        }
                        String local = ((NameTest) nodeTest).getLocalPart();
                        // Reads of the DOM node are serialized by locking on it, since DOM
                        // implementations are not required to be thread-safe.
                        synchronized(getDomNode()) {
                            Attr attr = (Attr) element.getAttributes().getNamedItemNS(uri, local);
                            if (attr == null) {
                                return EmptyIterator.ofNodes();
                            }
                            DominoAttr wrappedAttr = new DominoAttr(tree, this, attr);
                            return SingleNodeIterator.makeIterator(wrappedAttr);
                        }

                    } else {
                        synchronized(element) {
                            List<NodeInfo> list = new ArrayList<NodeInfo>();
                            NamedNodeMap atts = element.getAttributes();
                            if (atts != null) {
                                int attsLen = atts.getLength();
                                for (int i = 0; i < attsLen; i++) {
                                    String name = atts.item(i).getNodeName();
                                    // Namespace declarations are excluded: "xmlns" and "xmlns:a"
                                    // are skipped, while "xmlnsfoo" and "a" are kept.
                                    if (!name.startsWith("xmlns") || (name.length() != 5 && name.charAt(5) != ':')) {
                                        list.add(new DominoAttr(tree, this, (Attr) atts.item(i)));
                                    }
                                }
                            }
                            // Other node tests are applied to the full attribute list.
                            return new Navigator.AxisFilter(new ListIterator.OfNodes(list), nodeTest);
                        }
                    }
                }

                case AxisInfo.CHILD:
                    if (hasChildNodes()) {
                        return new SiblingIterator(tree, this, nodeTest, true);
                    } else {
                        return EmptyIterator.ofNodes();
                    }

                case AxisInfo.DESCENDANT:
                    // At the document node, an element name test over the descendant axis is
                    // answered from the tree's per-name index, which covers the whole document.
                    if (type == Type.DOCUMENT && nodeTest instanceof NameTest && nodeTest.getPrimitiveType() == Type.ELEMENT) {
                        return tree.getAllElements(nodeTest.getFingerprint());
                    } else if (hasChildNodes()) {
                        return new DescendantIterator(tree, this, nodeTest);
                    } else {
                        return EmptyIterator.ofNodes();
                    }

                case AxisInfo.DESCENDANT_OR_SELF:
                    if (hasChildNodes()) {
                        AxisIterator descendants = new DescendantIterator(tree, this, nodeTest);
                        if (nodeTest.test(startNode)) {
                            return new PrependAxisIterator(startNode, descendants);
                        } else {
                            return descendants;
                        }
                    } else {
                        // With no children, the axis reduces to this node if it matches.
                        return Navigator.filteredSingleton(startNode, nodeTest);
                    }

                case AxisInfo.FOLLOWING:
                    if (type == Type.ATTRIBUTE || type == Type.NAMESPACE) {
                        // Following nodes of an attribute or namespace node are computed from its
                        // parent element.
                        return new FollowingIterator(tree, startNode.getParent(), nodeTest, true);
                    } else if (tree.depth[nodeNr] == 0) {
                        return EmptyIterator.ofNodes();
                    } else {
                        return new FollowingIterator(tree, startNode, nodeTest, false);
                    }

                case AxisInfo.FOLLOWING_SIBLING:
                    // Attribute and namespace nodes, and the depth-0 node, have no siblings.
                    if (!(type == Type.ATTRIBUTE || type == Type.NAMESPACE || tree.depth[nodeNr] == 0)) {
                        return new SiblingIterator(tree, startNode, nodeTest, false);
                    } else {
                        return EmptyIterator.ofNodes();
                    }

                case AxisInfo.NAMESPACE:
                    if (type != Type.ELEMENT) {
                        return EmptyIterator.ofNodes();
                    } else {
                        // An element without namespace information of its own takes the namespaces of its parent
                        AxisIterator ni;
                        // An element without namespace information of its own reuses its parent's
                        // namespaces, recursively up to the outermost element.
                        if (!hasNamespaces()) {
                            DominoNode parent = startNode.getParent();
                            if (parent.getNodeKind() == Type.ELEMENT) {
                                ni = parent.iterateAxis(axisNumber, nodeTest);
                            } else {
                                // Below a non-element parent only the xml namespace binding is in
                                // scope.
                                NamespaceBinding xml = NamespaceBinding.XML;
                                ni = SingleNodeIterator.makeIterator(new NamespaceNode(this, xml, 0));
                            }
                        } else {
                            ni = NamespaceNode.makeIterator(startNode, nodeTest);
                        }
                        return new Navigator.AxisFilter(ni, nodeTest);
                    }

                case AxisInfo.PARENT: {
                    NodeInfo parent = startNode.getParent();
                    return Navigator.filteredSingleton(parent, nodeTest);
                }

                case AxisInfo.PRECEDING:
                    if (type == Type.ATTRIBUTE || type == Type.NAMESPACE) {
                        return new PrecedingIterator(tree, startNode.getParent(), nodeTest, false);
                    } else if (tree.depth[nodeNr] == 0) {
                        return EmptyIterator.ofNodes();
                    } else {
                        return new PrecedingIterator(tree, startNode, nodeTest, false);
                    }

                case AxisInfo.PRECEDING_OR_ANCESTOR:
                    // A document node has neither preceding nodes nor ancestors.
                    if (type == Type.DOCUMENT) {
                        return EmptyIterator.ofNodes();
                    } else {
                        return new PrecedingIterator(tree, startNode, nodeTest, true);
                    }

                case AxisInfo.PRECEDING_SIBLING:
                    if (type == Type.ATTRIBUTE || type == Type.NAMESPACE || tree.depth[nodeNr] == 0) {
                        return EmptyIterator.ofNodes();
                    }
                    return new PrecedingSiblingIterator(tree, startNode, nodeTest);

                case AxisInfo.SELF:
                    return Navigator.filteredSingleton(startNode, nodeTest);

                default:
                    throw new IllegalArgumentException("Unknown axis number " + axisNumber);
            }
        } else {
            return new Navigator.AxisFilter(iterateAxis(axisNumber, AnyNodeTest.getInstance()), predicate);
        }
    }

    @Override
    public AtomicSequence atomize() throws XPathException {
        // Comment and processing-instruction nodes atomize to xs:string; all other kinds give
        // xs:untypedAtomic, as the tree is untyped.
        switch (getNodeKind()) {
            case Type.COMMENT:
            case Type.PROCESSING_INSTRUCTION:
                return new StringValue(getStringValueCS());
            default:
                return new UntypedAtomicValue(getStringValueCS());
        }
    }

    @Override
    public CharSequence getStringValueCS() {
        switch (getNodeKind()) {
            case Type.TEXT: {
                final String value = emptyIfNull(getDomNode().getNodeValue());
                if ((tree.nameCode[nodeNr] & DominoTree.HAS_CONTINUATION) != 0) {
                    // if the text node annotation includes DominoTree.HAS_CONTINUATION, we need to concatenate
                    // subsequent DOM text nodes to compute the string value. This is because in the XDM model,
                    // CDATA sections and adjacent text nodes are coalesced into a single text node. In the DOM tree
                    // they are represented by two or more individual DOM text nodes.
                    FastStringBuffer buffer = new FastStringBuffer(value);
                    Node textNode = getDomNode();
                    // Following adjacent text and CDATA siblings are appended; a sibling with a null
                    // value contributes nothing.
                    while ((textNode = textNode.getNextSibling()) != null &&
                            (textNode.getNodeType() == Node.TEXT_NODE || textNode.getNodeType() == Node.CDATA_SECTION_NODE)) {
                        buffer.append(emptyIfNull(textNode.getNodeValue()));
                    }
                    return buffer;
                } else {
                    return value;
                }
            }
            case Type.ELEMENT:
            case Type.DOCUMENT: {
                // Without children the string value is "", and no buffer is allocated.
                if (hasChildNodes()) {
                    NodeList children = getDomNode().getChildNodes();
                    FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.C16);
                    // Concatenates the text content of all descendants in document order.
                    DOMNodeWrapper.expandStringValue(children, sb);
                    return sb;
                } else {
                    return "";
                }
            }
            case Type.ATTRIBUTE:
                return emptyIfNull(((Attr)getDomNode()).getValue());
            case Type.COMMENT:
            case Type.PROCESSING_INSTRUCTION:
                return emptyIfNull(getDomNode().getNodeValue());
            default:
                // for NAMESPACE and NODE, no value
                return "";
        }
    }

    /**
     * DOM returns null as the node value for some node kinds; XDM string values are never null.
     */
    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    @Override
    public String getStringValue() {
        return getStringValueCS().toString();
    }


    @Override
    public Location saveLocation() {
        // No location information is kept for nodes in this tree.
        return null;
    }

    /**
     * The system id belongs to the tree; setting it on a node has no effect.
     */
    @Override
    public void setSystemId(String systemId) {
    }

    @Override
    public Node getRealNode() {
        return getDomNode();
    }

    @Override
    public Node getUnderlyingNode() {
        return getDomNode();
    }
}
