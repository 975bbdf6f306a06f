package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

/**
 * A feed that delivers the nodes it is given as simple content: a selected streamed document or
 * element node is replaced, once its content has arrived, by a text node holding its string
 * value; other items are passed on unchanged.
 */
public class SimpleContentFeed extends ItemFeed {

    private final Deque<TinyBuilder> builders = new ArrayDeque<>();

    public SimpleContentFeed(ItemFeed result) {
        // With no context, the pipeline configuration comes only from the result feed.
        super(result, null);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
        TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
        // Each nested selected node has its own builder, and an end always pops the innermost one.
        builders.push(builder);
        return builder;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        NodeInfo copy = builders.pop().getCurrentRoot();
        Orphan text = new Orphan(getPipelineConfiguration().getConfiguration());
        text.setNodeKind(Type.TEXT);
        // For example, a node with content x<b>y</b> becomes a text node "xy". Other items pass
        // through the inherited append unchanged.
        text.setStringValue(copy.getStringValueCS());
        getNextOutputter().append(text);
    }
}
