package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ItemFeed;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.OutputterEvent;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A feed that holds back what it receives: items and events are recorded in a buffer of
 * outputter events instead of being written, to be replayed later to an outputter (by default, to
 * the next outputter when the feed is closed). Opening and closing, and errors, go to the result
 * feed as usual.
 */
public class FeedToEventBuffer extends ItemFeed {

    private final Outputter next;
    /**
     * setBuffer may replace this list with one owned by another feed. close clears whichever list
     * is in use.
     */
    private List<OutputterEvent> buffer = new ArrayList<>();

    /**
     * Create a buffering feed
     *
     * @param next    the outputter to which the buffered events are eventually written
     * @param result  the feed that is opened and closed with this one, and receives its errors
     * @param context the dynamic context
     */
    public FeedToEventBuffer(Outputter next, ItemFeed result, XPathContext context) {
        super(result, context);
        this.next = next;
        // When the result feed supplies no pipeline configuration, the one from the destination
        // outputter is used.
        if (getPipelineConfiguration() == null) {
            setPipelineConfiguration(next.getPipelineConfiguration());
        }
    }

    @Override
    public Outputter getNextOutputter() {
        // Returns the real destination, not this buffer, so anything written through
        // getNextOutputter bypasses the buffering.
        return next;
    }

    /**
     * Use a supplied list as the buffer, for example one owned by the feed that will replay it
     *
     * @param buffer the list to which events are added
     */
    public void setBuffer(List<OutputterEvent> buffer) {
        this.buffer = buffer;
    }

    /**
     * Write the buffered events, in the order they arrived, to an outputter
     *
     * @param out the destination
     * @throws XPathException if writing fails
     */
    public void replay(Outputter out) throws XPathException {
        // Replay leaves the buffer intact, so the same events can be replayed more than once.
        for (OutputterEvent event : buffer) {
            event.replay(out);
        }
    }

    /**
     * The buffered events are written to the next outputter, and then the result feed is closed.
     */
    @Override
    public void close() throws XPathException {
        replay(next);
        // Cleared after replay, so a shared or reused list is not written a second time.
        buffer.clear();
        super.close();
    }

    @Override
    public void append(Item item) throws XPathException {
        // Recorded with no location and no options.
        buffer.add(new OutputterEvent.Append(item, null, ReceiverOption.NONE));
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        buffer.add(new OutputterEvent.Append(item, location, properties));
    }

    @Override
    public void startDocument(int properties) {
        buffer.add(new OutputterEvent.StartDocument(properties));
    }

    @Override
    public void endDocument() {
        buffer.add(new OutputterEvent.EndDocument());
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) {
        buffer.add(new OutputterEvent.StartElement(elemName, typeCode, location, properties));
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) {
        // The single start call is recorded as separate start, namespace, attribute and
        // start-content events. Replay therefore uses the finer-grained outputter calls.
        startElement(elemName, type, location, properties);
        for (NamespaceBinding ns : namespaces) {
            namespace(ns.getPrefix(), ns.getURI(), properties);
        }
        for (AttributeInfo att : attributes) {
            attribute(att.getNodeName(), att.getType(), att.getValue(), att.getLocation(), att.getProperties());
        }
        startContent();
    }

    @Override
    public void namespace(String prefix, String namespaceUri, int properties) {
        buffer.add(new OutputterEvent.Namespace(prefix, namespaceUri, properties));
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) {
        buffer.add(new OutputterEvent.Attribute(attName, typeCode, value, location, properties));
    }

    @Override
    public void startContent() {
        buffer.add(new OutputterEvent.StartContent());
    }

    @Override
    public void endElement() {
        buffer.add(new OutputterEvent.EndElement());
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) {
        buffer.add(new OutputterEvent.Text(chars, location, properties));
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties) {
        buffer.add(new OutputterEvent.ProcessingInstruction(name, data, location, properties));
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) {
        buffer.add(new OutputterEvent.Comment(content, location, properties));
    }
}
