// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

public abstract class SequenceReceiver implements Receiver {

    protected PipelineConfiguration pipelineConfiguration;
    protected String systemId;

    public SequenceReceiver(PipelineConfiguration pipe) {
        this.pipelineConfiguration = pipe;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipelineConfiguration = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    @Override
    public Configuration getConfiguration() {
        return pipelineConfiguration.getConfiguration();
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

    public net.sf.saxon.om.NamePool getNamePool() {
        return pipelineConfiguration.getConfiguration().getNamePool();
    }

    /** Send an item as events: a node as the events that make up its content, anything else as text. */
    protected void decompose(Item item, Location locationId, int copyNamespaces) throws XPathException {
        Receiver.super.append(item, locationId, copyNamespaces);
    }

    @Override
    public void append(Item item) throws XPathException {
        append(item, null, ReceiverOption.ALL_NAMESPACES);
    }

    @Override
    public abstract void append(Item item, Location location, int properties) throws XPathException;
}
