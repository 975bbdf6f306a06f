package com.welromex.ee.domino;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.type.Type;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An Erector builds a {@link DominoTree} over a DOM document: it walks the DOM in document
 * order, adding a node to the tree for each XDM node, and links siblings and parents
 * through the tree's next array. Entity references are expanded in place, and adjacent
 * text and CDATA nodes become a single text node.
 */

class Erector {

    /**
     * Node kind of the sentinel node that erect() adds after the last real node.
     */
    private static final short STOPPER = 11;

    private final Document doc;
    private final DominoTree tree;
    private final NamePool pool;

    /**
     * Create an Erector
     * @param doc the DOM document to be wrapped
     * @param systemId the system id of the document
     * @param config the configuration
     */

    Erector(Document doc, String systemId, Configuration config) {
        this.doc = doc;
        this.tree = new DominoTree(config);
        this.pool = config.getNamePool();
        tree.setSystemId(systemId);
    }

    /**
     * Build the tree
     * @return the completed tree
     */

    DominoTree erect() {
        // The document node is node 0 at depth 0 and takes the same unnamed name code as other
        // unnamed nodes. Its children start at depth 1.
        int root = tree.addNode(Type.DOCUMENT, 0, NamePool.FP_MASK, doc);
        tree.setNamespaceMap(root, NamespaceMap.emptyMap());
        addChildren(doc, root, 1, NamespaceMap.emptyMap());
        DocumentType doctype = doc.getDoctype();
        // Only entities with a notation, the unparsed ones, are registered. References to parsed
        // entities have already been replaced by their content in flatten().
        if (doctype != null && doctype.getEntities() != null) {
            NamedNodeMap entities = doctype.getEntities();
            for (int i = 0; i < entities.getLength(); i++) {
                Entity e = (Entity) entities.item(i);
                if (e.getNotationName() != null) {
                    tree.addUnparsedEntity(e.getNodeName(), e.getSystemId(), e.getPublicId());
                }
            }
        }
        // a stopper at depth 0 ends every scan through the arrays
        tree.addNode(STOPPER, 0, NamePool.FP_MASK, null);
        tree.condense();
        return tree;
    }

    /**
     * Adds the XDM children of a DOM node at the given depth and chains them through next[].
     * addElement recurses before the next sibling is added, so node numbers follow document order.
     * A following sibling therefore always has a higher number than the node before it, and the
     * parent a lower one. SiblingIterator relies on this to tell the two kinds of pointer apart.
     */
    private void addChildren(Node parent, int parentNr, int depth, NamespaceMap inScope) {
        List<Node> children = new ArrayList<>();
        flatten(parent, children);
        int previous = -1;
        for (int i = 0; i < children.size(); i++) {
            Node child = children.get(i);
            int nr;
            switch (child.getNodeType()) {
                case Node.ELEMENT_NODE:
                    nr = addElement(child, depth, inScope);
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE: {
                    // Adjacent text and CDATA nodes form one XDM text node, including runs joined
                    // by expanding an entity reference. Afterwards i skips past the whole run.
                    int last = i;
                    StringBuilder sb = new StringBuilder(child.getNodeValue());
                    while (last + 1 < children.size() && isText(children.get(last + 1))) {
                        last++;
                        sb.append(children.get(last).getNodeValue());
                    }
                    // A run whose joined value is empty produces no text node, and previous is
                    // left unchanged.
                    if (sb.length() == 0) {
                        i = last;
                        continue;
                    }
                    // A single DOM node is used as it stands. A run made only of DOM siblings that
                    // reaches the last child is marked HAS_CONTINUATION. Any other run, such as
                    // one crossing an entity boundary or followed by a non-text sibling, is given
                    // a new DOM text node holding the joined string.
                    if (last == i) {
                        nr = tree.addNode(Type.TEXT, depth, NamePool.FP_MASK, child);
                    } else if (isTextToEnd(child, children.get(last))) {
                        // the DOM siblings after this one are all text: the string value is
                        // read from them when needed
                        nr = tree.addNode(Type.TEXT, depth, NamePool.FP_MASK | DominoTree.HAS_CONTINUATION, child);
                    } else {
                        nr = tree.addNode(Type.TEXT, depth, NamePool.FP_MASK, child);
                        // createTextNode makes a node owned by doc that is not inserted anywhere
                        // in the DOM tree.
                        tree.setCurrentNode(doc.createTextNode(sb.toString()));
                    }
                    i = last;
                    break;
                }
                case Node.COMMENT_NODE:
                    nr = tree.addNode(Type.COMMENT, depth, NamePool.FP_MASK, child);
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    nr = tree.addNode(Type.PROCESSING_INSTRUCTION, depth,
                            pool.allocateFingerprint("", child.getNodeName()), child);
                    break;
                // Other node types, such as the document type node, are skipped, and previous
                // stays on the last node that was added. No entity reference node reaches this
                // point, since flatten() has expanded them all.
                default:
                    continue;
            }
            if (previous >= 0) {
                tree.next[previous] = nr;
            }
            previous = nr;
        }
        if (previous >= 0) {
            // the last child points back to its parent
            tree.next[previous] = parentNr;
        }
    }

    /**
     * Adds an element and, recursively, its content. The namespace map starts as the inherited one
     * and gains a binding for each declaration, and for the prefixes of the element and its
     * attributes. The flags record whether there are non-namespace attributes and whether the map
     * differs from the inherited one.
     */
    private int addElement(Node element, int depth, NamespaceMap inherited) {
        NamespaceMap map = inherited;
        int flags = 0;
        NamedNodeMap atts = element.getAttributes();
        List<Attr> ids = new ArrayList<>();
        for (int a = 0; a < atts.getLength(); a++) {
            Attr att = (Attr) atts.item(a);
            String name = att.getName();
            // Namespace declarations are DOM attributes but not XDM attributes, so they never set
            // HAS_ATTRIBUTES.
            if (name.equals("xmlns")) {
                map = bind(map, "", att.getValue());
            } else if (name.startsWith("xmlns:")) {
                map = bind(map, name.substring(6), att.getValue());
            } else {
                flags |= DominoTree.HAS_ATTRIBUTES;
                // An attribute's prefix is bound from its namespace URI even when no xmlns
                // attribute declares it, so a DOM built without declaration attributes still gets
                // a complete map.
                map = prefixOf(name).isEmpty() ? map : bind(map, prefixOf(name), att.getNamespaceURI());
                // xml:id is matched by name as well, because isId() is only true for attributes
                // that the DOM itself knows to be IDs.
                if (att.isId() || name.equals("xml:id")) {
                    ids.add(att);
                }
            }
        }
        map = bind(map, prefixOf(element.getNodeName()), element.getNamespaceURI());
        // A reference comparison is enough here, because bind returns its argument unchanged
        // whenever it adds nothing.
        if (map != inherited) {
            flags |= DominoTree.HAS_NAMESPACES;
        }
        String uri = element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
        // A DOM built without namespace awareness gives a null local name, and the whole node name
        // is used in its place.
        String local = element.getLocalName() == null ? element.getNodeName() : element.getLocalName();
        int nr = tree.addNode(Type.ELEMENT, depth, pool.allocateFingerprint(uri, local) | flags, element);
        tree.setNamespaceMap(nr, map);
        for (Attr id : ids) {
            // ID values are trimmed before registration, so " a1 " is registered as "a1". Every ID
            // attribute of the element is registered against the same node.
            tree.registerID(nr, id.getValue().trim());
        }
        addChildren(element, nr, depth + 1, map);
        return nr;
    }

    /**
     * Add a binding to a namespace map unless it is already there
     */

    private static NamespaceMap bind(NamespaceMap map, String prefix, String uri) {
        if (uri == null || uri.isEmpty()) {
            // an undeclaration of the default namespace; prefixed names without a URI need none
            return prefix.isEmpty() && map.getURI("") != null ? map.put("", "") : map;
        }
        // The xml prefix is never added to the map. A binding that is already present is not added
        // again, which keeps the same map object.
        if (prefix.equals("xml") || uri.equals(map.getURI(prefix))) {
            return map;
        }
        return map.put(prefix, uri);
    }

    private static String prefixOf(String qname) {
        int colon = qname.indexOf(':');
        return colon < 0 ? "" : qname.substring(0, colon);
    }

    private static boolean isText(Node node) {
        return node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE;
    }

    /**
     * Test whether a run of text nodes is made of DOM siblings only, and reaches the last of them
     */

    private static boolean isTextToEnd(Node first, Node last) {
        Node n = first;
        // The walk follows DOM siblings only. If an entity boundary lies inside the run, a null or
        // non-text sibling ends the walk with false before last is reached.
        while (n != last) {
            n = n.getNextSibling();
            if (n == null || !isText(n)) {
                return false;
            }
        }
        // Reaching last is not enough: last must also be the final child of its parent.
        return last.getNextSibling() == null;
    }

    /**
     * List the children of a DOM node, with entity references replaced by their contents
     */

    private static void flatten(Node parent, List<Node> list) {
        // Entity references are replaced by their children recursively, so nested references are
        // expanded too. A reference with no children contributes nothing.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                flatten(child, list);
            } else {
                list.add(child);
            }
        }
    }
}
