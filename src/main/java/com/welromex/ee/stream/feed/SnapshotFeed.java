package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.Type;

/**
 * A SnapshotFeed implements fn:snapshot() on streamed nodes: each node is copied, together with
 * shallow copies of its ancestors (their names, types, attributes and namespaces), into a new
 * tree, and the copy of the node itself is passed on to the result feed.
 */
public class SnapshotFeed extends AbsorptionFeed {

    private final WatchManager watchManager;

    /**
     * Make a watch that takes snapshots of the nodes matching a pattern
     *
     * @param result    the destination of the snapshots
     * @param selection the pattern matching the nodes
     * @param wm        the watch manager
     * @param context   the dynamic context
     * @return the watch
     */
    public static Trigger getWatch(ItemFeed result, Pattern selection, WatchManager wm, XPathContext context) {
        SnapshotFeed action = new SnapshotFeed(wm, result, context);
        // The trigger takes the watch manager's pipeline configuration, not one derived from the
        // feed.
        Trigger watch = new Trigger(selection, action, context);
        watch.setPipelineConfiguration(wm.getPipelineConfiguration());
        return watch;
    }

    public SnapshotFeed(WatchManager watchManager, ItemFeed result, XPathContext context) {
        super(result, context);
        this.watchManager = watchManager;
    }

    @Override
    protected PendingItem makePendingItem(int sequenceNr, FleetingParentNode node) {
        return new PendingSnapshot(sequenceNr, node);
    }

    /**
     * A streamed leaf node (attribute, text node, comment or processing instruction) is copied
     * with its ancestors at once; any other item is already grounded and is passed on unchanged
     */
    @Override
    protected Sequence processGroundedItem(Item item) throws XPathException {
        // An item that is not a streamed node is already grounded and needs no copy.
        if (!(item instanceof FleetingNode)) {
            return item;
        }
        FleetingNode node = (FleetingNode) item;
        // Each leaf node gets its own new tree.
        TinyBuilder builder = new TinyBuilder(watchManager.getPipelineConfiguration());
        builder.open();
        List<FleetingParentNode> ancestors = getAncestors(node);
        if (node.getNodeKind() == Type.ATTRIBUTE) {
            // the attribute is written as an attribute of the copy of its parent
            FleetingElementNode parent = (FleetingElementNode) ancestors.remove(ancestors.size() - 1);
            startAncestors(builder, ancestors);
            builder.startElement(parent.getNodeName(), parent.getSchemaType(), parent.getAttributes(),
                                 parent.getAllNamespaces(), Loc.NONE, ReceiverOption.NONE);
            // The parent copy has no children but carries all of its attributes, not only the
            // selected one.
            builder.endElement();
            endAncestors(builder, ancestors);
            builder.close();
            // The depth counts the ancestors left after the removal. For example, with an
            // attribute on b in doc/a/b, the list is [doc, a], and two steps reach b.
            NodeInfo parentCopy = descend(builder.getCurrentRoot(), ancestors.size());
            AxisIterator atts = parentCopy.iterateAxis(AxisInfo.ATTRIBUTE,
                    a -> a.getLocalPart().equals(node.getLocalPart()) && a.getURI().equals(node.getURI()));
            // This returns null if no attribute matches.
            return atts.next();
        }
        startAncestors(builder, ancestors);
        if (node.getNodeKind() == Type.TEXT) {
            builder.characters(node.getStringValueCS(), Loc.NONE, ReceiverOption.NONE);
        } else if (node.getNodeKind() == Type.COMMENT) {
            builder.comment(node.getStringValueCS(), Loc.NONE, ReceiverOption.NONE);
        } else {
            // Any other leaf node is written as a processing instruction named by its local part.
            builder.processingInstruction(node.getLocalPart(), node.getStringValueCS(), Loc.NONE, ReceiverOption.NONE);
        }
        endAncestors(builder, ancestors);
        builder.close();
        return descend(builder.getCurrentRoot(), ancestors.size());
    }

    /**
     * Get the ancestors of a node, outermost first
     */
    private static List<FleetingParentNode> getAncestors(FleetingNode node) {
        List<FleetingParentNode> ancestors = new ArrayList<>();
        for (FleetingParentNode p = node.getParent(); p != null; p = p.getParent()) {
            // Inserting at the front puts the outermost ancestor first. For example, a node in
            // doc/a/b gives [doc, a, b].
            ancestors.add(0, p);
        }
        return ancestors;
    }

    private static void startAncestors(Receiver out, List<FleetingParentNode> ancestors) throws XPathException {
        for (FleetingParentNode p : ancestors) {
            if (p.getNodeKind() == Type.DOCUMENT) {
                out.startDocument(ReceiverOption.NONE);
            } else {
                FleetingElementNode e = (FleetingElementNode) p;
                // A missing attribute map or namespace map is replaced by an empty one, so
                // startElement always gets one.
                AttributeMap atts = e.getAttributes() == null ? EmptyAttributeMap.getInstance() : e.getAttributes();
                NamespaceMap ns = e.getAllNamespaces() == null ? NamespaceMap.emptyMap() : e.getAllNamespaces();
                out.startElement(NameOfNode.makeName(e), e.getSchemaType(), atts, ns, Loc.NONE, ReceiverOption.NONE);
            }
        }
    }

    private static void endAncestors(Receiver out, List<FleetingParentNode> ancestors) throws XPathException {
        // Ancestors are closed innermost first, the reverse of startAncestors.
        for (int i = ancestors.size() - 1; i >= 0; i--) {
            if (ancestors.get(i).getNodeKind() == Type.DOCUMENT) {
                out.endDocument();
            } else {
                out.endElement();
            }
        }
    }

    /**
     * Find the copy of the selected node: each copied ancestor has one child, so the copy is
     * reached by taking the first child as many times as the node has ancestors
     */
    private static NodeInfo descend(NodeInfo root, int depth) {
        NodeInfo node = root;
        for (int i = 0; i < depth; i++) {
            // This relies on each copied ancestor having exactly one child. The attribute case
            // stops at the parent, because attributes are not children.
            node = node.iterateAxis(AxisInfo.CHILD).next();
        }
        return node;
    }

    private class PendingSnapshot extends PendingItem {

        private final List<FleetingParentNode> ancestors;
        private final TinyBuilder builder;

        PendingSnapshot(int sequenceNr, FleetingParentNode node) {
            super(sequenceNr);
            // The list holds the ancestors of the node, not the node itself. The node's own events
            // arrive through the gatherer.
            this.ancestors = getAncestors(node);
            this.builder = new TinyBuilder(watchManager.getPipelineConfiguration());
        }

        @Override
        public Receiver getGatherer() {
            // The copies of the ancestors are written round the events of the node itself
            return new ProxyReceiver(builder) {
                @Override
                public void open() throws XPathException {
                    super.open();
                    startAncestors(getNextReceiver(), ancestors);
                }

                @Override
                public void close() throws XPathException {
                    endAncestors(getNextReceiver(), ancestors);
                    super.close();
                }
            };
        }

        @Override
        public void rollback() {
            // the partly-built tree is discarded
        }

        @Override
        public Sequence deliver() {
            // This is valid only after the gatherer has been closed. The node is the single child
            // of its innermost ancestor copy, so stepping down once per ancestor reaches the
            // node's copy.
            return descend(builder.getCurrentRoot(), ancestors.size());
        }
    }
}
