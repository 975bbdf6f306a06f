package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * A Watch is registered with the {@link WatchManager}, which tests each node of the streamed
 * input against it. When a node matches, the watch is notified: a matching document or element
 * node through {@link #startSelectedParentNode} (after which it receives the events of the node's
 * content through the Receiver it returns) and {@link #endSelectedParentNode}; any other matching
 * node through {@link #processItem}.
 */
public interface Watch {

    /**
     * The pipeline configuration provides the environment for any Receiver the watch builds, such
     * as the one returned from startSelectedParentNode. It is read back through
     * getPipelineConfiguration.
     */
    void setPipelineConfiguration(PipelineConfiguration pipe);

    PipelineConfiguration getPipelineConfiguration();

    /**
     * The namespace resolver holds the namespace bindings available to the watch. It is set, not
     * derived, so the watch keeps whatever resolver it was last given.
     */
    void setNamespaceResolver(NamespaceResolver resolver);

    /**
     * Set the node at which this watch is anchored: patterns are matched beneath this node
     *
     * @param anchor the anchor node
     */
    void setAnchorNode(FleetingParentNode anchor);

    /**
     * Ask whether a node of the streamed input is selected by this watch
     *
     * @param node    the node
     * @param context the dynamic context
     * @return true if the node is selected
     * @throws XPathException if evaluating the selection fails
     */
    boolean matchesNode(FleetingNode node, XPathContext context) throws XPathException;

    /**
     * Ask whether this watch can select nodes of a given kind
     *
     * @param kind the node kind, as a UType
     * @return true if nodes of this kind may be selected
     */
    boolean matchesNodesOfKind(UType kind);

    /**
     * Start of the stream of selected nodes
     *
     * @param terminator used to end the reading of the input once no more of it is needed
     * @throws XPathException if an error occurs
     */
    void open(Terminator terminator) throws XPathException;

    /**
     * A document or element node has been selected
     *
     * @param node       the selected node
     * @param locationId the location of the node in the source
     * @return a Receiver to be notified of the events making up the content of the node, or null
     * @throws XPathException if an error occurs
     */
    Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException;

    /**
     * End of a node selected by {@link #startSelectedParentNode}
     *
     * @param locationId the location
     * @throws XPathException if an error occurs
     */
    void endSelectedParentNode(Location locationId) throws XPathException;

    /**
     * A node other than a document or element node has been selected (for example an attribute,
     * text node or comment), or an item has been supplied directly
     *
     * @param item the selected item
     * @throws XPathException if an error occurs
     */
    void processItem(Item item) throws XPathException;

    /**
     * End of the stream of selected nodes
     *
     * @throws XPathException if an error occurs
     */
    void close() throws XPathException;
}
