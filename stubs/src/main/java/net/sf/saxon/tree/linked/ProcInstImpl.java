// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.linked;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

/**
 * A processing-instruction node in the linked tree.
 */
public class ProcInstImpl extends NodeImpl {

    private String name;
    private String content;

    public ProcInstImpl(String name, String content) {
        this.name = name;
        this.content = content;
    }

    @Override
    public int getNodeKind() {
        return Type.PROCESSING_INSTRUCTION;
    }

    @Override
    public String getLocalPart() {
        return name;
    }

    @Override
    public CharSequence getStringValueCS() {
        return content;
    }

    @Override
    public AtomicSequence atomize() {
        return new StringValue(content);
    }

    @Override
    public void replaceStringValue(CharSequence stringValue) {
        content = stringValue.toString();
    }

    @Override
    public void rename(NodeName newName) {
        name = newName.getLocalPart();
    }
}
