// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.SchemaType;

/** A Receiver that discards everything it is sent. */
public class Sink extends SequenceReceiver {

    public Sink(PipelineConfiguration pipe) {
        super(pipe);
    }

    @Override
    public void startDocument(int properties) {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) {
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

    @Override
    public void append(Item item, Location location, int properties) {
    }

    @Override
    public void close() {
    }
}
