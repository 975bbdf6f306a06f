// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;

/** Matches nodes of any of several kinds. */
public final class MultipleNodeKindTest extends NodeTest {

    /** The kinds of node that can be children: element, text, comment, processing-instruction. */
    public static final MultipleNodeKindTest CHILD_NODE = new MultipleNodeKindTest(
            UType.ELEMENT.union(UType.TEXT).union(UType.COMMENT).union(UType.PI));

    private final UType uType;

    public MultipleNodeKindTest(UType uType) {
        this.uType = uType;
    }

    @Override
    public boolean test(NodeInfo node) {
        switch (node.getNodeKind()) {
            case Type.DOCUMENT:
                return uType.overlaps(UType.DOCUMENT);
            case Type.ELEMENT:
                return uType.overlaps(UType.ELEMENT);
            case Type.ATTRIBUTE:
                return uType.overlaps(UType.ATTRIBUTE);
            case Type.TEXT:
                return uType.overlaps(UType.TEXT);
            case Type.COMMENT:
                return uType.overlaps(UType.COMMENT);
            case Type.PROCESSING_INSTRUCTION:
                return uType.overlaps(UType.PI);
            default:
                return uType.overlaps(UType.NAMESPACE);
        }
    }

    @Override
    public UType getUType() {
        return uType;
    }
}
