package com.welromex.ee.domino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A DominoTree is an implementation of the Saxon data model built over a DOM document.
 * <p/>
 * The tree is maintained as parallel arrays containing the node kind, depth, name code
 * and next pointer of each node. The node number is simply an index into these arrays.
 * A further parallel array holds the corresponding DOM nodes.
 */

public final class DominoTree extends GenericTreeInfo implements NodeVectorTree {


    /**
     * These bits share nameCode with the fingerprint; getFingerprint removes them with
     * NamePool.FP_MASK, so they must stay outside that mask.
     */
    public static final int HAS_PARENT_POINTER = 1 << 24;  // flag maintained only in the 'nameCode' array
    public static final int HAS_ATTRIBUTES = 1 << 25;  // flag maintained only in the 'namecode' array
    public static final int HAS_NAMESPACES = 1 << 26;  // flag maintained only in the 'namecode' array
    public static final int HAS_CONTINUATION = 1 << 27;  // flag maintained only in the 'namecode' array

    protected int numberOfNodes = 0;
    public byte[] nodeKind;
    protected short[] depth;
    protected int[] next;   // points to next sibling if there is one. Otherwise, points back to the parent.
    // Strict inequality (next > node) indicates that a sibling exists
    protected int[] nameCode;   // the fingerprint of the node name, combined with flag bits
    /**
     * Built lazily by makePriorIndex: the preceding sibling of each node, or -1 when there is
     * none.
     */
    protected int[] prior = null; // for backwards links
    protected Node[] domNodes;
    private NamespaceMap[] namespaces;
    /**
     * Parents of nodes flagged with HAS_PARENT_POINTER, where the sibling chain does not lead back
     * to the parent.
     */
    private IntToIntHashMap extraParentPointers = new IntToIntHashMap();
    /**
     * Per-name element lists, built on first request by getAllElements and then reused.
     */
    private IntHashMap<List<NodeInfo>> elementsByFingerprint;

    private HashMap<String, String[]> unparsedEntities;

    /**
     * The first element registered for an ID is kept; later duplicates are ignored.
     */
    private HashMap<String, Integer> idTable;   // from IDs to element node nrs

    /**
     * Create an empty tree. <br />
     * Normally the constructor is not called directly by the user, rather instances are created
     * via {@link #makeTree}.
     *
     * @param config the configuration
     */

    DominoTree(Configuration config) {
        super(config);
        // Initial capacity; ensureNodeCapacity grows all parallel arrays together.
        int nodes = 100;
        nodeKind = new byte[nodes];
        depth = new short[nodes];
        next = new int[nodes];
        nameCode = new int[nodes];
        namespaces = new NamespaceMap[nodes];
        domNodes = new Node[nodes];
        setConfiguration(config);
    }

    public static DominoTree makeTree(Document doc, Configuration config, String systemId) throws XPathException {
        if (!config.isLicensedFeature(Configuration.LicenseFeature.ENTERPRISE_XQUERY)
                && !config.isLicensedFeature(Configuration.LicenseFeature.ENTERPRISE_XSLT)) {
            throw new XPathException("Use of Domino Tree model requires a Saxon-EE license");
        }
        DominoTree tree;
        // The Document's monitor is held for the whole build, so others locking on it cannot touch
        // it meanwhile.
        synchronized (doc) {
            Erector erector = new Erector(doc, systemId, config);
            tree = erector.erect();
        }
        return tree;
    }


    /**
     * Add a node to the tree. The node should be added in document order.
     *
     * @param kind     the kind of node
     * @param depth    the depth of the node from the root
     * @param nameCode the fingerprint of the node name, combined with flag bits
     * @param domNode  the corresponding DOM node
     * @return the node number of the new node
     */

    int addNode(short kind, int depth, int nameCode, Node domNode) {
        // next is -1 until set, which the navigation code reads as "no sibling and no parent
        // link".
        ensureNodeCapacity(kind);
        this.nodeKind[numberOfNodes] = (byte) kind;
        this.depth[numberOfNodes] = (short) depth;
        this.domNodes[numberOfNodes] = domNode;
        this.nameCode[numberOfNodes] = nameCode;
        this.next[numberOfNodes] = -1;
        // The document number is allocated once, when the first node is added.
        if (numberOfNodes == 0) {
            this.setDocumentNumber(getConfiguration().getDocumentNumberAllocator().allocateDocumentNumber());
        }
        // Returns the index of the new node and then advances the count.
        return numberOfNodes++;
    }

    /**
     * Set a special DOM node that does not correspond to any node on the underlying Document
     * @param node the node to be returned by getDomNode. This is then the last node that was added to the
     *             DominoTree with addNode
     */
    public void setCurrentNode(Node node) {
        // Precondition: at least one node has been added; the replaced node is the most recent
        // one.
        domNodes[numberOfNodes - 1] = node;
    }

    /**
     * Expand the Tree capacity if necessary.
     *
     * @param kind The kind of node being added; for kind 11 only one extra slot is allocated
     */

    private void ensureNodeCapacity(short kind) {
        if (nodeKind.length < numberOfNodes + 1) {
            int k;
            // Kind 11 grows capacity by exactly one slot, e.g. 100 to 101; other kinds double it,
            // e.g. 100 to 200.
            if (kind == 11) {
                k = numberOfNodes + 1;
            } else {
                k = numberOfNodes * 2;
            }
            nodeKind = Arrays.copyOf(nodeKind, k);
            next = Arrays.copyOf(next, k);
            depth = Arrays.copyOf(depth, k);
            nameCode = Arrays.copyOf(nameCode, k);
            domNodes = Arrays.copyOf(domNodes, k);
            namespaces = Arrays.copyOf(namespaces, k);
        }
    }


    @Override
    public boolean isTyped() {
        return false;
    }

    public Node getDomNode(int nodeNr) {
        return domNodes[nodeNr];
    }

    void addParentPointer(int node, int parent) {
        extraParentPointers.put(node, parent);
    }


    /**
     * Condense the tree, basically discarding surplus capacity in arrays allocated to the
     * blocks of nodes
     */

    void condense() {
        // Trims when under a third of the slots are used or more than 20000 are spare; e.g. 30
        // nodes in 100 slots gives 30 slots.
        if (numberOfNodes * 3 < nodeKind.length || nodeKind.length - numberOfNodes > 20000) {
            nodeKind = Arrays.copyOf(nodeKind, numberOfNodes);
            next = Arrays.copyOf(next, numberOfNodes);
            depth = Arrays.copyOf(depth, numberOfNodes);
            nameCode = Arrays.copyOf(nameCode, numberOfNodes);
            domNodes = Arrays.copyOf(domNodes, numberOfNodes);
        }
    }

    void addUnparsedEntity(String name, String systemId, String publicId) {
        if (unparsedEntities == null) {
            unparsedEntities = new HashMap<>(4);
        }
        // A later entity of the same name replaces the earlier one; the pair is stored as system
        // id, then public id.
        unparsedEntities.put(name, new String[]{systemId, publicId});
    }

    @Override
    public Iterator<String> getUnparsedEntityNames() {
        if (unparsedEntities == null) {
            List<String> e = Collections.emptyList();
            return e.iterator();
        } else {
            return unparsedEntities.keySet().iterator();
        }
    }

    @Override
    public String[] getUnparsedEntity(String name) {
        if (unparsedEntities == null) {
            return null;
        }
        return unparsedEntities.get(name);
    }

    /**
     * Get the type annotation of a given node.
     *
     * @param nodeNr the number of the node in the tree
     * @return the type annotation, which is always untyped
     */

    public SchemaType getSchemaType(int nodeNr) {
        return Untyped.getInstance();
    }

    /**
     * Get the kind of a node.
     *
     * @param nodeNr the node in question
     * @return the kind of node as defined by constants in Type
     */
    @Override
    public int getNodeKind(int nodeNr) {
        return nodeKind[nodeNr];
    }


    /**
     * Determine the fingerprint of the node
     *
     * @param nodeNr the node in question
     * @return the fingerprint of the node, or -1 if it is unnamed
     */
    @Override
    public int getFingerprint(int nodeNr) {
        int fp = nameCode[nodeNr] & NamePool.FP_MASK;
        // An all-ones fingerprint field marks an unnamed node.
        return fp == NamePool.FP_MASK ? -1 : fp;
    }

    /**
     * Ensure that the index of preceding nodes has been built
     */

    void ensurePriorIndex() {
        if (prior == null) {
            makePriorIndex();
        }
    }

    /**
     * Two threads may both build the index; each builds the same contents, and the last assignment
     * wins.
     */
    private synchronized void makePriorIndex() {
        int[] p = new int[numberOfNodes];
        Arrays.fill(p, 0, numberOfNodes, -1);
        for (int i = 0; i < numberOfNodes; i++) {
            int nextNode = next[i];
            // Only forward pointers are sibling links; e.g. next[2] = 5 records prior[5] = 2.
            if (nextNode > i) {
                p[nextNode] = i;
            }
        }
        this.prior = p;
    }

    int getParentNodeNr(int nodeNr) {
        if (depth[nodeNr] == 0) {
            return -1;
        } else {
            // follow the sibling chain until it points backwards to the parent
            int p;
            // Siblings have higher numbers, so the first backward pointer is the parent; e.g. for
            // siblings 2, 4, 7 under 1, next[7] = 1.
            for (p = next[nodeNr]; p >= nodeNr; p = next[p]) {
                // A flagged sibling has its parent in extraParentPointers instead of in the chain.
                if ((nameCode[p] & HAS_PARENT_POINTER) != 0) {
                    return extraParentPointers.get(p);
                }
            }
            return p;
        }
    }

    void setNamespaceMap(int element, NamespaceMap namespaceMap) {
        namespaces[element] = namespaceMap;
    }

    NamespaceMap getNamespaceMap(int nodeNr) {
        return namespaces[nodeNr];
    }

    @Override
    public final DominoNode getNode(int nr) {
        return new DominoNode(this, nr);
    }

    @Override
    public DominoNode getRootNode() {
        if (getNodeKind(0) == Type.DOCUMENT) {
            // A document root is created once and cached; any other root kind gets a fresh wrapper
            // on each call.
            if (root != null) {
                return (DominoNode)root;
            }
            root = new DominoNode(this, 0);
            return (DominoNode)root;
        } else {
            return getNode(0);
        }
    }

    void registerID(int nodeNr, String id) {
        if (idTable == null) {
            idTable = new HashMap<>(256);
        }
        idTable.putIfAbsent(id, nodeNr);
    }


    /**
     * Get the element with a given ID, if any
     *
     * @param id       the required ID value
     * @param getParent true if the parent of the registered node is required
     * @return null if there is no element with this ID. Otherwise, return the element
     * node, or if getParent is true its parent node.
     */

    @Override
    public DominoNode selectID(String id, boolean getParent) {
        if (idTable == null) {
            return null;
        }
        Integer nodeNr = idTable.get(id);
        if (nodeNr != null) {
            DominoNode node = getNode(nodeNr);
            if (getParent) {
                // The parent of a depth-0 node is null.
                node = node.getParent();
            }
            return node;
        } else {
            return null;
        }
    }



    /**
     * Get the namepool holding the names used in this tree
     *
     * @return the namepool
     */

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    public int getNumberOfNodes() {
        return numberOfNodes;
    }

    /**
     * Efficiently return all the elements in the document with a given name
     * @param fingerprint the fingerprint of the required name
     * @return an iterator over the elements with this name
     */

    public synchronized AxisIterator getAllElements(int fingerprint) {
        if (elementsByFingerprint == null) {
            elementsByFingerprint = new IntHashMap<List<NodeInfo>>(20);
        }
        List<NodeInfo> list = elementsByFingerprint.get(fingerprint);
        if (list == null) {
            list = makeElementList(fingerprint);
            elementsByFingerprint.put(fingerprint, list);
        }
        return new ListIterator.OfNodes(list);
    }

    private List<NodeInfo> makeElementList(int fingerprint) {
        // Initial capacity is one twentieth of the node count, clamped to 20..100; e.g. 1000 nodes
        // gives 50, 200 gives 20.
        int size = getNumberOfNodes() / 20;
        if (size > 100) {
            size = 100;
        }
        if (size < 20) {
            size = 20;
        }
        List<NodeInfo> list = new ArrayList<>(size);
        try {
            // Node 0 is the root and is skipped; slots past numberOfNodes hold depth 0, as new
            // array space is zero-filled, so the scan stops there too.
            for (int i = 1; depth[i] != 0; i++) {
                if (nodeKind[i] == Type.ELEMENT) {
                    if (getFingerprint(i) == fingerprint) {
                        list.add(getNode(i));
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // reaching the end of the arrays ends the scan
            return list;
        }
        ((ArrayList<NodeInfo>)list).trimToSize();
        return list;
    }

    @Override
    public byte[] getNodeKindArray() {
        // The internal array is returned directly; it may be longer than numberOfNodes, and
        // entries beyond that are unused.
        return nodeKind;
    }

    @Override
    public int[] getNameCodeArray() {
        return nameCode;
    }

}
