// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public class ProxyReceiver extends SequenceReceiver {

    protected Receiver nextReceiver;

    public ProxyReceiver(Receiver nextReceiver) {
        super(nextReceiver.getPipelineConfiguration());
        this.nextReceiver = nextReceiver;
    }

    public Receiver getNextReceiver() {
        return nextReceiver;
    }

    public void setUnderlyingReceiver(Receiver receiver) {
        this.nextReceiver = receiver;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        if (pipelineConfiguration != pipe) {
            pipelineConfiguration = pipe;
            if (nextReceiver.getPipelineConfiguration() != pipe) {
                nextReceiver.setPipelineConfiguration(pipe);
            }
        }
    }

    @Override
    public void setSystemId(String systemId) {
        if (systemId != null && !systemId.equals(this.systemId)) {
            this.systemId = systemId;
            nextReceiver.setSystemId(systemId);
        }
    }

    @Override
    public void open() throws XPathException {
        nextReceiver.open();
    }

    @Override
    public void close() throws XPathException {
        nextReceiver.close();
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        nextReceiver.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        nextReceiver.endDocument();
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        nextReceiver.setUnparsedEntity(name, systemID, publicID);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        nextReceiver.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        nextReceiver.endElement();
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        nextReceiver.characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        nextReceiver.processingInstruction(target, data, location, properties);
    }

    @Override
    public void comment(CharSequence chars, Location location, int properties) throws XPathException {
        nextReceiver.comment(chars, location, properties);
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        nextReceiver.append(item, location, properties);
    }

    @Override
    public boolean usesTypeAnnotations() {
        return nextReceiver.usesTypeAnnotations();
    }

    @Override
    public boolean handlesAppend() {
        return nextReceiver.handlesAppend();
    }
}
