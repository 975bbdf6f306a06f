// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.value.AtomicValue;

public class UType {

    private static final String[] NAMES = {"document-node()", "element()", "attribute()", "text()", "comment()",
            "processing-instruction()", "namespace-node()", "xs:string", "xs:boolean", "xs:decimal", "xs:float",
            "xs:double", "xs:duration", "xs:dateTime", "xs:time", "xs:date", "xs:hexBinary", "xs:base64Binary",
            "xs:anyURI", "xs:QName", "xs:NOTATION", "xs:untypedAtomic", "function(*)", "external"};

    public static final UType VOID = new UType(0);
    public static final UType DOCUMENT = new UType(1);
    public static final UType ELEMENT = new UType(1 << 1);
    public static final UType ATTRIBUTE = new UType(1 << 2);
    public static final UType TEXT = new UType(1 << 3);
    public static final UType COMMENT = new UType(1 << 4);
    public static final UType PI = new UType(1 << 5);
    public static final UType NAMESPACE = new UType(1 << 6);
    public static final UType STRING = new UType(1 << 7);
    public static final UType BOOLEAN = new UType(1 << 8);
    public static final UType DECIMAL = new UType(1 << 9);
    public static final UType FLOAT = new UType(1 << 10);
    public static final UType DOUBLE = new UType(1 << 11);
    public static final UType DURATION = new UType(1 << 12);
    public static final UType DATE_TIME = new UType(1 << 13);
    public static final UType TIME = new UType(1 << 14);
    public static final UType DATE = new UType(1 << 15);
    public static final UType HEX_BINARY = new UType(1 << 16);
    public static final UType BASE64_BINARY = new UType(1 << 17);
    public static final UType ANY_URI = new UType(1 << 18);
    public static final UType QNAME = new UType(1 << 19);
    public static final UType NOTATION = new UType(1 << 20);
    public static final UType UNTYPED_ATOMIC = new UType(1 << 21);
    public static final UType FUNCTION = new UType(1 << 22);
    public static final UType EXTENSION = new UType(1 << 23);

    public static final UType ANY_ATOMIC = new UType(((1 << 22) - 1) & ~((1 << 7) - 1));
    public static final UType ANY_NODE = new UType((1 << 7) - 1);
    public static final UType PARENT_NODE_KINDS = new UType(1 | (1 << 1));
    public static final UType STRING_LIKE = new UType((1 << 7) | (1 << 18) | (1 << 21));
    public static final UType ANY = new UType((1 << 24) - 1);

    private final int bits;

    private UType(int bits) {
        this.bits = bits;
    }

    public static UType getUType(Item item) {
        if (item instanceof NodeInfo) {
            switch (((NodeInfo) item).getNodeKind()) {
                case Type.DOCUMENT: return DOCUMENT;
                case Type.ELEMENT: return ELEMENT;
                case Type.ATTRIBUTE: return ATTRIBUTE;
                case Type.TEXT: return TEXT;
                case Type.COMMENT: return COMMENT;
                case Type.PROCESSING_INSTRUCTION: return PI;
                case Type.NAMESPACE: return NAMESPACE;
                default: return ANY_NODE;
            }
        } else if (item instanceof AtomicValue) {
            return ((AtomicValue) item).getUType();
        } else if (item instanceof Function) {
            return FUNCTION;
        }
        return EXTENSION;
    }

    public UType union(UType other) {
        return new UType(bits | other.bits);
    }

    public UType intersection(UType other) {
        return new UType(bits & other.bits);
    }

    public boolean overlaps(UType other) {
        return (bits & other.bits) != 0;
    }

    public boolean subsumes(UType other) {
        return (other.bits & ~bits) == 0;
    }

    /**
     * The most specific item type that admits every kind of item in this UType.
     */
    public ItemType toItemType() {
        if (bits == 0) {
            return ErrorType.getInstance();
        }
        if (Integer.bitCount(bits) == 1) {
            for (SchemaType t : new SchemaType[]{BuiltInAtomicType.STRING, BuiltInAtomicType.BOOLEAN,
                    BuiltInAtomicType.DECIMAL, BuiltInAtomicType.FLOAT, BuiltInAtomicType.DOUBLE,
                    BuiltInAtomicType.DURATION, BuiltInAtomicType.DATE_TIME, BuiltInAtomicType.TIME,
                    BuiltInAtomicType.DATE, BuiltInAtomicType.HEX_BINARY, BuiltInAtomicType.BASE64_BINARY,
                    BuiltInAtomicType.ANY_URI, BuiltInAtomicType.QNAME, BuiltInAtomicType.NOTATION,
                    BuiltInAtomicType.UNTYPED_ATOMIC}) {
                if (((BuiltInAtomicType) t).getUType().equals(this)) {
                    return (BuiltInAtomicType) t;
                }
            }
            short[] kinds = {Type.DOCUMENT, Type.ELEMENT, Type.ATTRIBUTE, Type.TEXT, Type.COMMENT,
                    Type.PROCESSING_INSTRUCTION, Type.NAMESPACE};
            for (int i = 0; i < kinds.length; i++) {
                if (bits == 1 << i) {
                    return NodeKindTest.makeNodeKindTest(kinds[i]);
                }
            }
            if (this.equals(FUNCTION)) {
                return AnyFunctionType.getInstance();
            }
        }
        if (ANY_ATOMIC.subsumes(this)) {
            return BuiltInAtomicType.ANY_ATOMIC;
        } else if (ANY_NODE.subsumes(this)) {
            return AnyNodeTest.getInstance();
        }
        return AnyItemType.getInstance();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UType && ((UType) obj).bits == bits;
    }

    @Override
    public int hashCode() {
        return bits;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            if ((bits & (1 << i)) != 0) {
                if (sb.length() > 0) {
                    sb.append('|');
                }
                sb.append(NAMES[i]);
            }
        }
        return sb.length() == 0 ? "empty-sequence()" : sb.toString();
    }
}
