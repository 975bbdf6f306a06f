// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/** Superclass of the receivers that build a tree from the events they are sent. */
public abstract class Builder implements Receiver {

    protected PipelineConfiguration pipe;
    protected Configuration config;
    protected String systemId;
    protected String baseURI;
    protected NodeInfo currentRoot;
    protected boolean timing = false;
    protected boolean useEventLocation = true;
    protected boolean open = false;
    protected boolean lineNumbering = false;

    public Builder(PipelineConfiguration pipe) {
        setPipelineConfiguration(pipe);
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
        this.config = pipe.getConfiguration();
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    @Override
    public Configuration getConfiguration() {
        return config;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setTiming(boolean on) {
        this.timing = on;
    }

    public boolean isTiming() {
        return timing;
    }

    public void setUseEventLocation(boolean useEventLocation) {
        this.useEventLocation = useEventLocation;
    }

    @Override
    public void open() throws XPathException {
        open = true;
    }

    @Override
    public void close() throws XPathException {
        open = false;
    }

    public void setLineNumbering(boolean lineNumbering) {
        this.lineNumbering = lineNumbering;
    }

    /** Make the builder ready for another tree, dropping its hold on the last one. */
    public void reset() {
        systemId = null;
        baseURI = null;
        currentRoot = null;
        open = false;
    }

    public NodeInfo getCurrentRoot() {
        return currentRoot;
    }

    @Override
    public boolean usesTypeAnnotations() {
        return true;
    }
}
