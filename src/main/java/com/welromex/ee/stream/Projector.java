package com.welromex.ee.stream;

import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * A document projector: a filter placed in front of the builder of a source document, which
 * drops the nodes that the query cannot reach, as shown by the path map of the query. An element
 * is kept if some path of the map reaches it, or passes through it to nodes below; the whole
 * subtree of a node that the query may return or atomize is kept. Text nodes, comments and
 * processing instructions are kept only inside such subtrees or where a path selects them.
 */
public class Projector extends ProxyReceiver {

    /**
     * What is known at one level of the document: the map nodes reached there, the map nodes whose
     * descendant arcs are still being followed, and whether everything below is kept
     */
    private static class Level {
        /**
         * Map nodes whose child arcs apply to the children of this level.
         */
        final Set<PathMap.PathMapNode> reached = new HashSet<>();
        /**
         * Map nodes with descendant arcs. These go on applying at every level below, whether or
         * not a node here matched.
         */
        final Set<PathMap.PathMapNode> carried = new HashSet<>();
        boolean keepAll;
    }

    private final PathMap.PathMapRoot root;
    private final Deque<Level> levels = new ArrayDeque<>();
    /**
     * The number of open elements inside a dropped element, the dropped one included. While it is
     * above 0, no events are passed on and no levels are pushed.
     */
    private int skipDepth = 0;

    public Projector(PathMap.PathMapRoot root, Receiver next) {
        super(next);
        this.root = root;
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        Level level = new Level();
        level.reached.add(root);
        // If the root itself is returned or atomized, the whole document is kept.
        level.keepAll = needsWholeSubtree(root);
        levels.push(level);
        super.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        levels.pop();
        super.endDocument();
    }

    private static boolean needsWholeSubtree(PathMap.PathMapNode node) {
        return node.isReturnable() || node.isAtomized() || node.hasUnknownDependencies();
    }

    private static boolean matches(PathMap.PathMapArc arc, NodeInfo node) {
        // An arc without a node test matches any node.
        return arc.getNodeTest() == null || arc.getNodeTest().test(node);
    }

    /**
     * Work out the level of a child node of the current level
     */
    private Level childLevel(NodeInfo child) {
        Level parent = levels.peek();
        Level level = new Level();
        if (parent == null || parent.keepAll) {
            level.keepAll = true;
            return level;
        }
        // Carried nodes are included so that descendant arcs from higher levels still apply here.
        Set<PathMap.PathMapNode> sources = new HashSet<>(parent.reached);
        sources.addAll(parent.carried);
        for (PathMap.PathMapNode n : sources) {
            for (PathMap.PathMapArc arc : n.getArcs()) {
                int axis = arc.getAxis();
                boolean downward = axis == AxisInfo.DESCENDANT || axis == AxisInfo.DESCENDANT_OR_SELF;
                if (downward) {
                    // a descendant arc goes on applying at the levels below
                    level.carried.add(n);
                }
                // Since && binds tighter than ||, child arcs apply only from nodes reached at the
                // parent level; descendant arcs apply from reached and carried nodes alike.
                if ((axis == AxisInfo.CHILD && parent.reached.contains(n) || downward) && matches(arc, child)) {
                    level.reached.add(arc.getTarget());
                    if (needsWholeSubtree(arc.getTarget())) {
                        level.keepAll = true;
                    }
                }
            }
        }
        return level;
    }

    private boolean isKept(Level level) {
        // An element is kept even when it is only carried, so that descendants further down can
        // still be reached through it.
        return level.keepAll || !level.reached.isEmpty() || !level.carried.isEmpty();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        if (skipDepth > 0) {
            skipDepth++;
            return;
        }
        // This node only carries the name and type the node tests need.
        FleetingElementNode element = new FleetingElementNode(elemName, type);
        Level level = childLevel(element);
        if (!isKept(level)) {
            // Counting starts at 1 for this element, so its own endElement brings the count back
            // to 0.
            skipDepth = 1;
            return;
        }
        AttributeMap kept = level.keepAll ? attributes : EmptyAttributeMap.getInstance();
        if (!level.keepAll) {
            for (AttributeInfo att : attributes) {
                if (isAttributeNeeded(level, att)) {
                    kept = kept.put(att);
                }
            }
        }
        // Levels are pushed only for elements that are passed on, and endElement pops only when
        // skipDepth is 0, so pushes and pops stay paired.
        levels.push(level);
        super.startElement(elemName, type, kept, namespaces, location, properties);
    }

    private boolean isAttributeNeeded(Level level, AttributeInfo att) {
        FleetingNode node = new FleetingNode();
        node.setNodeKind(Type.ATTRIBUTE);
        node.setNodeName(att.getNodeName());
        // Only reached nodes count here; carried nodes have only descendant arcs, which do not
        // select attributes.
        for (PathMap.PathMapNode n : level.reached) {
            for (PathMap.PathMapArc arc : n.getArcs()) {
                if (arc.getAxis() == AxisInfo.ATTRIBUTE && matches(arc, node)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void endElement() throws XPathException {
        if (skipDepth > 0) {
            skipDepth--;
            return;
        }
        levels.pop();
        super.endElement();
    }

    /**
     * A leaf node is kept if everything at this level is kept, or if a path selects it
     */
    private boolean isLeafKept(int kind) {
        if (skipDepth > 0) {
            return false;
        }
        Level parent = levels.peek();
        if (parent == null || parent.keepAll) {
            return true;
        }
        FleetingNode node = new FleetingNode();
        node.setNodeKind(kind);
        // Unlike an element, a leaf is not kept just because a descendant arc is carried past it:
        // some arc must actually match it.
        return !childLevel(node).reached.isEmpty();
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (isLeafKept(Type.TEXT)) {
            super.characters(chars, location, properties);
        }
    }

    @Override
    public void comment(CharSequence chars, Location location, int properties) throws XPathException {
        if (isLeafKept(Type.COMMENT)) {
            super.comment(chars, location, properties);
        }
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        if (isLeafKept(Type.PROCESSING_INSTRUCTION)) {
            super.processingInstruction(target, data, location, properties);
        }
    }
}
