// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.AtomicValue;

public abstract class Type {

    public static final short ELEMENT = 1;
    public static final short ATTRIBUTE = 2;
    public static final short TEXT = 3;
    public static final short PROCESSING_INSTRUCTION = 7;
    public static final short COMMENT = 8;
    public static final short DOCUMENT = 9;
    public static final short NAMESPACE = 13;

    public static final ItemType ITEM_TYPE = AnyItemType.getInstance();

    private Type() {
    }

    public static boolean isSubType(AtomicType one, AtomicType two) {
        SchemaType t = one;
        while (t != null) {
            if (t == two || (t instanceof AtomicType && two.getFingerprint() != -1 && t.getFingerprint() == two.getFingerprint())) {
                return true;
            }
            t = t.getBaseType();
        }
        return two == BuiltInAtomicType.ANY_ATOMIC;
    }

    public static ItemType getCommonSuperType(ItemType t1, ItemType t2, TypeHierarchy th) {
        if (t1 == t2) {
            return t1;
        }
        Affinity r = th.relationship(t1, t2);
        if (r == Affinity.SAME_TYPE || r == Affinity.SUBSUMED_BY) {
            return t2;
        } else if (r == Affinity.SUBSUMES) {
            return t1;
        }
        if (t1 instanceof AtomicType && t2 instanceof AtomicType) {
            SchemaType s = ((AtomicType) t1).getBaseType();
            while (s instanceof AtomicType) {
                if (isSubType((AtomicType) t2, (AtomicType) s)) {
                    return (AtomicType) s;
                }
                s = s.getBaseType();
            }
            return BuiltInAtomicType.ANY_ATOMIC;
        }
        return AnyItemType.getInstance();
    }

    public static boolean isPrimitiveAtomicType(int fingerprint) {
        SchemaType t = BuiltInType.getSchemaType(fingerprint);
        return t instanceof BuiltInAtomicType && ((BuiltInAtomicType) t).isPrimitiveType();
    }

    public static boolean isGuaranteedComparable(BuiltInAtomicType t1, BuiltInAtomicType t2, boolean ordered) {
        BuiltInAtomicType p1 = (BuiltInAtomicType) t1.getPrimitiveItemType();
        BuiltInAtomicType p2 = (BuiltInAtomicType) t2.getPrimitiveItemType();
        boolean comparable = p1 == p2 || (isNumeric(p1) && isNumeric(p2)) || (isStringLike(p1) && isStringLike(p2));
        return comparable && (!ordered || p1.isOrdered(false));
    }

    private static boolean isNumeric(BuiltInAtomicType t) {
        return t == BuiltInAtomicType.DOUBLE || t == BuiltInAtomicType.FLOAT || t == BuiltInAtomicType.DECIMAL
                || t == BuiltInAtomicType.INTEGER;
    }

    private static boolean isStringLike(BuiltInAtomicType t) {
        return t == BuiltInAtomicType.STRING || t == BuiltInAtomicType.ANY_URI || t == BuiltInAtomicType.UNTYPED_ATOMIC;
    }

    public static String displayTypeName(Item item) {
        if (item instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) item;
            switch (node.getNodeKind()) {
                case DOCUMENT: return "document-node()";
                case ELEMENT: return "element(" + node.getDisplayName() + ")";
                case ATTRIBUTE: return "attribute(" + node.getDisplayName() + ")";
                case TEXT: return "text()";
                case COMMENT: return "comment()";
                case PROCESSING_INSTRUCTION: return "processing-instruction()";
                case NAMESPACE: return "namespace-node()";
                default: return "node()";
            }
        } else if (item instanceof AtomicValue) {
            return ((AtomicValue) item).getItemType().getDisplayName();
        } else if (item == null) {
            return "empty-sequence()";
        }
        return item.getClass().getSimpleName();
    }
}
