package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * The watch that evaluates an inverted expression over a whole streamed document, sending its
 * results to the outputter of the watch manager: it is used to read each input of a streamed
 * xsl:merge. It delegates to the watch made from the inversion, which drives the chain of feeds
 * that ends at the outputter.
 */
public class StreamWatch implements Watch {

    /**
     * This class holds no state of its own: setters and events all go to this watch.
     */
    private final Trigger base;

    public StreamWatch(Inversion inversion, WatchManager watchManager, XPathContextMajor context) throws XPathException {
        // The watch manager's outputter is read at construction, so it must already exist when
        // this watch is made. Results are passed to it through a DecomposingFeed.
        base = inversion.getWatch(watchManager, new DecomposingFeed(watchManager.getOutputter(), context), context);
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        base.setPipelineConfiguration(pipe);
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return base.getPipelineConfiguration();
    }

    @Override
    public void setNamespaceResolver(NamespaceResolver resolver) {
        base.setNamespaceResolver(resolver);
    }

    @Override
    public void setAnchorNode(FleetingParentNode anchor) {
        // The anchor governs which nodes the inner watch selects, since matching is delegated to
        // it.
        base.setAnchorNode(anchor);
    }

    @Override
    public boolean matchesNode(FleetingNode node, XPathContext context) throws XPathException {
        return base.matchesNode(node, context);
    }

    @Override
    public boolean matchesNodesOfKind(UType kind) {
        return base.matchesNodesOfKind(kind);
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        // The terminator is passed on, so the inner watch can end processing of the stream.
        base.open(terminator);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // The inner watch's receiver is returned as is, so it decides where the content of the
        // node goes.
        return base.startSelectedParentNode(node, locationId);
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        base.endSelectedParentNode(locationId);
    }

    @Override
    public void processItem(Item item) throws XPathException {
        base.processItem(item);
    }

    @Override
    public void close() throws XPathException {
        base.close();
    }
}
