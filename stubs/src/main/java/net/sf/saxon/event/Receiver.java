// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public interface Receiver {

    void setPipelineConfiguration(PipelineConfiguration pipe);

    PipelineConfiguration getPipelineConfiguration();

    default Configuration getConfiguration() {
        return getPipelineConfiguration().getConfiguration();
    }

    void setSystemId(String systemId);

    String getSystemId();

    void open() throws XPathException;

    void startDocument(int properties) throws XPathException;

    void endDocument() throws XPathException;

    void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException;

    void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                      Location location, int properties) throws XPathException;

    void endElement() throws XPathException;

    void characters(CharSequence chars, Location location, int properties) throws XPathException;

    void processingInstruction(String name, CharSequence data, Location location, int properties) throws XPathException;

    void comment(CharSequence content, Location location, int properties) throws XPathException;

    /** Send an item: a node as the events that make up its content, anything else as text. */
    default void append(Item item, Location location, int properties) throws XPathException {
        if (item instanceof net.sf.saxon.om.NodeInfo) {
            Sender.sendNode((net.sf.saxon.om.NodeInfo) item, this);
        } else if (item instanceof net.sf.saxon.om.Function) {
            throw new XPathException("A function item cannot be added to a tree", "XTDE0450");
        } else {
            characters(item.getStringValueCS(), location, properties);
        }
    }

    /**
     * This stub passes null as the location, where Saxon passes Loc.NONE.
     */
    default void append(Item item) throws XPathException {
        append(item, null, ReceiverOption.ALL_NAMESPACES);
    }

    void close() throws XPathException;

    default boolean usesTypeAnnotations() {
        return false;
    }

    default boolean handlesAppend() {
        return false;
    }
}
