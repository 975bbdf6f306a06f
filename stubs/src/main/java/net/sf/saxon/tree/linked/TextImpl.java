// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.linked;

import net.sf.saxon.type.Type;

/**
 * A text node in the linked tree.
 */
public class TextImpl extends NodeImpl {

    private final StringBuilder content;

    public TextImpl(CharSequence content) {
        this.content = new StringBuilder(content);
    }

    void appendStringValue(CharSequence more) {
        content.append(more);
    }

    @Override
    public int getNodeKind() {
        return Type.TEXT;
    }

    @Override
    public CharSequence getStringValueCS() {
        return content.toString();
    }

    @Override
    public void replaceStringValue(CharSequence stringValue) {
        content.setLength(0);
        content.append(stringValue);
    }
}
