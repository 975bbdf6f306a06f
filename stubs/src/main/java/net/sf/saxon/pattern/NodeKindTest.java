// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;

/** A test on the kind of a node only, such as element() or text(). */
public class NodeKindTest extends NodeTest {

    public static final NodeKindTest DOCUMENT = new NodeKindTest(Type.DOCUMENT);
    public static final NodeKindTest ELEMENT = new NodeKindTest(Type.ELEMENT);
    public static final NodeKindTest ATTRIBUTE = new NodeKindTest(Type.ATTRIBUTE);
    public static final NodeKindTest TEXT = new NodeKindTest(Type.TEXT);
    public static final NodeKindTest COMMENT = new NodeKindTest(Type.COMMENT);
    public static final NodeKindTest PROCESSING_INSTRUCTION = new NodeKindTest(Type.PROCESSING_INSTRUCTION);
    public static final NodeKindTest NAMESPACE = new NodeKindTest(Type.NAMESPACE);

    private final int kind;

    private NodeKindTest(int kind) {
        this.kind = kind;
    }

    public static NodeTest makeNodeKindTest(int kind) {
        switch (kind) {
            case Type.DOCUMENT:
                return DOCUMENT;
            case Type.ELEMENT:
                return ELEMENT;
            case Type.ATTRIBUTE:
                return ATTRIBUTE;
            case Type.TEXT:
                return TEXT;
            case Type.COMMENT:
                return COMMENT;
            case Type.PROCESSING_INSTRUCTION:
                return PROCESSING_INSTRUCTION;
            case Type.NAMESPACE:
                return NAMESPACE;
            // This stub maps any unknown kind to node(), whereas the engine does that only for
            // Type.NODE and throws IllegalArgumentException otherwise.
            default:
                return AnyNodeTest.getInstance();
        }
    }

    public int getNodeKind() {
        return kind;
    }

    @Override
    public boolean test(NodeInfo node) {
        return node.getNodeKind() == kind;
    }

    @Override
    public int getPrimitiveType() {
        return kind;
    }

    @Override
    public UType getUType() {
        switch (kind) {
            case Type.DOCUMENT:
                return UType.DOCUMENT;
            case Type.ELEMENT:
                return UType.ELEMENT;
            case Type.ATTRIBUTE:
                return UType.ATTRIBUTE;
            case Type.TEXT:
                return UType.TEXT;
            case Type.COMMENT:
                return UType.COMMENT;
            case Type.PROCESSING_INSTRUCTION:
                return UType.PI;
            default:
                return UType.NAMESPACE;
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case Type.DOCUMENT:
                return "document-node()";
            case Type.ELEMENT:
                return "element()";
            case Type.ATTRIBUTE:
                return "attribute()";
            case Type.TEXT:
                return "text()";
            case Type.COMMENT:
                return "comment()";
            case Type.PROCESSING_INSTRUCTION:
                return "processing-instruction()";
            default:
                return "namespace-node()";
        }
    }
}
