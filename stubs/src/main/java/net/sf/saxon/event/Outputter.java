// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public abstract class Outputter implements Receiver {

    protected PipelineConfiguration pipelineConfiguration;
    protected String systemId;

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipelineConfiguration = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void open() throws XPathException {
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
    }

    public abstract void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException;

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        startElement(elemName, type, location, properties);
        for (NamespaceBinding ns : namespaces) {
            namespace(ns.getPrefix(), ns.getURI(), properties);
        }
        for (AttributeInfo att : attributes) {
            attribute(att.getNodeName(), att.getType(), att.getValue(), att.getLocation(), att.getProperties());
        }
        startContent();
    }

    public abstract void namespace(String prefix, String namespaceUri, int properties) throws XPathException;

    public abstract void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location,
                                   int properties) throws XPathException;

    public void startContent() throws XPathException {
    }

    /**
     * Get a consumer for a string produced all at once: it is written as a text node if
     * asTextNode is true, otherwise appended as a string item.
     */
    public java.util.function.Consumer<CharSequence> getStringReceiver(boolean asTextNode) {
        return chars -> {
            try {
                if (asTextNode) {
                    characters(chars, net.sf.saxon.expr.parser.Loc.NONE, ReceiverOption.NONE);
                } else {
                    append(new net.sf.saxon.value.StringValue(chars));
                }
            } catch (XPathException e) {
                throw new net.sf.saxon.trans.UncheckedXPathException(e);
            }
        };
    }
}
