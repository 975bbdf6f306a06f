/*
 * Passes every event on to the wrapped XML emitter and adds a newline character event around
 * comments and processing instructions that sit outside any element. A depth counter, kept by
 * startElement and endElement, marks top level as zero, and a flag records whether any element has
 * started yet. Before the first element the newline follows each such node; after it, the newline
 * comes before the node. Both tests rely on startElement and endElement arriving in balanced
 * pairs.
 */
package com.welromex.serialize;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * An OuterNewlineInserter inserts a newline between top-level comments or processing instructions
 * and the document element: after those preceding the first element, and before those following it.
 */

public class OuterNewlineInserter extends ProxyReceiver {

    /**
     * Number of elements currently open; zero means the event is at document level.
     */
    private int level = 0;
    private boolean beforeFirstElement = true;

    public OuterNewlineInserter(XMLEmitter next) {
        super(next);
    }

    @Override
    public void open() throws XPathException {
        nextReceiver.open();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties) throws XPathException {
        nextReceiver.startElement(elemName, type, attributes, namespaces, location, properties);
        // Raised only after forwarding, so the element's own start tag goes out at the old depth.
        level++;
        beforeFirstElement = false;
    }

    @Override
    public void endElement() throws XPathException {
        level--;
        nextReceiver.endElement();
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location locationId, int properties) throws XPathException {
        // Example: a comment after the root element has closed has level 0 and the flag false, so
        // "\n" goes out first and the comment starts on a new line; the same comment before the
        // root instead gets "\n" after it.
        if (level == 0 && !beforeFirstElement) {
            characters("\n", locationId, ReceiverOption.NONE);
        }
        nextReceiver.processingInstruction(target, data, locationId, properties);
        if (level == 0 && beforeFirstElement) {
            characters("\n", locationId, ReceiverOption.NONE);
        }
    }

    @Override
    public void comment(CharSequence chars, Location locationId, int properties) throws XPathException {
        if (level == 0 && !beforeFirstElement) {
            characters("\n", locationId, ReceiverOption.NONE);
        }
        nextReceiver.comment(chars, locationId, properties);
        if (level == 0 && beforeFirstElement) {
            characters("\n", locationId, ReceiverOption.NONE);
        }
    }

}
