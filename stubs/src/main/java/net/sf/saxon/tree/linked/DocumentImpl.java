// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.linked;

import net.sf.saxon.type.Type;

/**
 * The document node of a linked tree.
 */
public class DocumentImpl extends ParentNodeImpl {

    private String systemId;

    @Override
    public int getNodeKind() {
        return Type.DOCUMENT;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }
}
