// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.om.AxisInfo;

/** document-node(element(...)): a document node whose only element child matches the element test. */
public class DocumentNodeTest extends NodeTest {

    private final NodeTest elementTest;

    public DocumentNodeTest(NodeTest elementTest) {
        this.elementTest = elementTest;
    }

    public NodeTest getElementTest() {
        return elementTest;
    }

    @Override
    public boolean test(NodeInfo node) {
        if (node.getNodeKind() != Type.DOCUMENT) {
            return false;
        }
        AxisIterator iter = node.iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        boolean found = false;
        while ((child = iter.next()) != null) {
            int kind = child.getNodeKind();
            if (kind == Type.TEXT) {
                return false;
            } else if (kind == Type.ELEMENT) {
                if (found || !elementTest.test(child)) {
                    return false;
                }
                found = true;
            }
        }
        return found;
    }

    @Override
    public int getPrimitiveType() {
        return Type.DOCUMENT;
    }

    @Override
    public UType getUType() {
        return UType.DOCUMENT;
    }
}
