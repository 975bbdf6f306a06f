// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.linked;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

/**
 * A comment node in the linked tree.
 */
public class CommentImpl extends NodeImpl {

    private String content;

    public CommentImpl(String content) {
        this.content = content;
    }

    @Override
    public int getNodeKind() {
        return Type.COMMENT;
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
}
