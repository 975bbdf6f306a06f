package com.welromex.ee.stream.om;

import com.welromex.ee.stream.watch.MultiAccumulatorWatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * The document node of a streamed document. It holds what must be known before the first element
 * arrives: the base URI, the unparsed entities, and the comments and processing instructions that
 * precede the document element, which are captured until the start of the document is notified.
 */
public class FleetingDocumentNode extends FleetingParentNode {

    /**
     * No configuration is known yet; setConfiguration supplies it later.
     */
    private final GenericTreeInfo treeInfo = new GenericTreeInfo(null);
    private String systemId;
    private final Map<String, String[]> unparsedEntities = new HashMap<>();
    private final List<FleetingNode> initialNodes = new ArrayList<>();
    private MultiAccumulatorWatch multiAccumulatorWatch;

    public FleetingDocumentNode(long documentNumber) {
        setNodeKind(Type.DOCUMENT);
        // Every node whose root is this document reaches this tree info through
        // FleetingNode.getTreeInfo.
        treeInfo.setRootNode(this);
        treeInfo.setDocumentNumber(documentNumber);
    }

    public void setConfiguration(Configuration config) {
        treeInfo.setConfiguration(config);
    }

    @Override
    public TreeInfo getTreeInfo() {
        return treeInfo;
    }

    @Override
    public void setSystemId(String systemId) {
        // The system id is kept here and in the tree info. Descendant nodes inherit it, since
        // FleetingNode.getSystemId walks up the parent chain to this node.
        this.systemId = systemId;
        treeInfo.setSystemId(systemId);
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    /**
     * Set the watch that computes the values of accumulators for the nodes of this document
     *
     * @param watch the accumulator watch, or null if there is none
     */
    public void setMultiAccumulatorWatch(MultiAccumulatorWatch watch) {
        this.multiAccumulatorWatch = watch;
    }

    public MultiAccumulatorWatch getMultiAccumulatorWatch() {
        return multiAccumulatorWatch;
    }

    public void setUnparsedEntity(String name, String systemId, String publicId) {
        // A second entity with the same name replaces the first. The array always holds the system
        // id first and the public id second.
        unparsedEntities.put(name, new String[]{systemId, publicId});
    }

    public Iterator<String> getUnparsedEntityNames() {
        return unparsedEntities.keySet().iterator();
    }

    /**
     * Get an unparsed entity
     *
     * @param name the name of the entity
     * @return an array holding the system identifier and the public identifier, or null
     */
    public String[] getUnparsedEntity(String name) {
        return unparsedEntities.get(name);
    }

    /**
     * Keep a comment or processing instruction that precedes the document element
     *
     * @param node the comment or processing instruction
     */
    public void captureInitialCommentOrProcessingInstruction(FleetingNode node) {
        // Nodes are kept in arrival order and replayed in that order.
        initialNodes.add(node);
    }

    /**
     * Send the captured comments and processing instructions to a receiver, as events
     *
     * @param out the receiver
     * @throws XPathException if the receiver fails
     */
    public void copyInitialCommentsAndProcessingInstructions(Receiver out) throws XPathException {
        for (FleetingNode node : initialNodes) {
            // Any captured node that is not a comment is sent as a processing instruction, with
            // its local part as the target.
            if (node.getNodeKind() == Type.COMMENT) {
                out.comment(node.getStringValueCS(), Loc.NONE, ReceiverOption.NONE);
            } else {
                out.processingInstruction(node.getLocalPart(), node.getStringValueCS(), Loc.NONE, ReceiverOption.NONE);
            }
        }
        // The list is cleared, so the captured nodes are sent once only; a second call sends
        // nothing.
        initialNodes.clear();
    }
}
