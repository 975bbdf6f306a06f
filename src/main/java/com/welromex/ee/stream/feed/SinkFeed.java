package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A feed at the end of a chain that discards whatever it receives. Subclasses override
 * {@link #append} to act on the items that reach it; a dynamic error reported to it is thrown.
 */
public class SinkFeed extends ItemFeed {

    public SinkFeed(XPathContext context) {
        // The cast selects the constructor that takes a result feed. With no result feed,
        // dynamicError throws and opening and closing do nothing.
        super((ItemFeed) null, context);
    }

    /**
     * Items are discarded. Subclasses override this method to act on them.
     */
    @Override
    public void append(Item item) throws XPathException {
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Returning null means the content events of selected nodes are not wanted.
        return null;
    }

    /**
     * Each event method is overridden because the inherited versions forward to next, which is
     * null here.
     */
    @Override
    public void startDocument(int properties) {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) {
    }

    @Override
    public void namespace(String prefix, String namespaceUri, int properties) {
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) {
    }

    @Override
    public void startContent() {
    }

    @Override
    public void endElement() {
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) {
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties) {
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) {
    }
}
