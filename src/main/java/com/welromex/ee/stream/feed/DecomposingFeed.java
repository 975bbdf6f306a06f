package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.ProxyOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.s9api.Location;

/**
 * The feed at the end of a chain, which writes what it receives to an Outputter: items are
 * appended to it (so that nodes are decomposed into events), and the events making up the content
 * of a selected streamed node are passed to it as they arrive. The outputter belongs to the caller,
 * which opens and closes it.
 */
public class DecomposingFeed extends ItemFeed {

    public DecomposingFeed(Outputter out, XPathContext context) {
        super(out, context, true);
    }

    /**
     * The events of the selected node go to the outputter, which is not opened or closed for each
     * node
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
        // Events pass straight through. Only open and close are suppressed, since the caller
        // manages the outputter and it receives many nodes.
        return new ProxyOutputter(getNextOutputter()) {
            @Override
            public void open() {
            }

            @Override
            public void close() {
            }
        };
    }
}
