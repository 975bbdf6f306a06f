// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.query;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

// Wraps a result sequence for serialization. In the stand-in the events are passed on to the
// destination as they come: the wrapper elements around each item are not written.
public class SequenceWrapper extends SequenceReceiver {

    private final Receiver out;

    public SequenceWrapper(Receiver destination) {
        super(destination.getPipelineConfiguration());
        this.out = destination;
    }

    @Override
    public void open() throws XPathException {
        out.open();
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        out.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        out.endDocument();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        out.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        out.endElement();
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        out.characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties) throws XPathException {
        out.processingInstruction(name, data, location, properties);
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        out.comment(content, location, properties);
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        out.append(item, location, properties);
    }

    @Override
    public void close() throws XPathException {
        out.close();
    }
}
