package com.welromex.ee.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Superclass containing default implementations for all Receiver methods. Provides a null emitter.
 * Also provides a getConfiguration() operation.
 */

public abstract class AbstractReceiver implements Receiver {

    /**
     * Stays null until setPipelineConfiguration is called; getConfiguration fails before then.
     */
    private PipelineConfiguration pipe;
    private String systemId;

    /**
     * Every event method below does nothing, so subclasses override only the events they need.
     */
    public AbstractReceiver() {}

    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
    }

    public void close() throws XPathException {
    }

    public void comment(CharSequence content, Location locationId, int properties) throws XPathException {
    }

    public void endDocument() throws XPathException {
    }

    public void endElement() throws XPathException {
    }

    /**
     * The getConfiguration() method returns the Configuration used for management of schema and other
     * global resources.
     * @return the Saxon Configuration
     */    
    public Configuration getConfiguration() {
        // The Configuration is reached through the pipeline, so it is only available once the
        // pipeline configuration has been set.
        return pipe.getConfiguration();
    }

    /**
    * Get the pipeline configuration
    */
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public void open() throws XPathException {
    }

    public void processingInstruction(String target, CharSequence data, Location locationId, int properties)
            throws XPathException {
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
    }

    public void startDocument(int properties) throws XPathException {
    }

    public void startElement(NodeName nameCode, SchemaType typeCode, AttributeMap attributes,
                    NamespaceMap namespaces, Location location, int properties)
            throws XPathException {
    }

    public String getSystemId() {
        return systemId;
    }

    /**
     * Ask whether this Receiver (or the downstream pipeline) makes use of the type annotations
     * supplied on element and attribute events
     * @return true if the Receiver makes any use of this information. If false, the caller may supply untyped
     * nodes instead of supplying the type annotation
     */

    public boolean usesTypeAnnotations() {
        // Returns false, so upstream code may send untyped nodes unless a subclass overrides this.
        return false;
    }

}
