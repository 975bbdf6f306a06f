// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.Configuration;

public class GenericTreeInfo implements TreeInfo {

    private Configuration configuration;
    protected NodeInfo root;
    private String systemId;
    private long documentNumber = -1;

    public GenericTreeInfo(Configuration configuration) {
        this.configuration = configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    public void setRootNode(NodeInfo root) {
        this.root = root;
    }

    @Override
    public NodeInfo getRootNode() {
        return root;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    public void setDocumentNumber(long documentNumber) {
        this.documentNumber = documentNumber;
    }

    /**
     * Gives -1 until set, unlike Saxon, which allocates a number on first call.
     */
    public long getDocumentNumber() {
        return documentNumber;
    }
}
