// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

import java.util.ArrayList;
import java.util.List;

public class OutputterEventBuffer extends Outputter {

    private List<OutputterEvent> buffer = new ArrayList<>();

    public void setBuffer(List<OutputterEvent> buffer) {
        this.buffer = buffer;
    }

    public void replay(Outputter out) throws XPathException {
        for (OutputterEvent event : buffer) {
            event.replay(out);
        }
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

    @Override
    public void append(Item item, Location location, int properties) {
        buffer.add(new OutputterEvent.Append(item, location, properties));
    }

    @Override
    public void close() {
    }
}
