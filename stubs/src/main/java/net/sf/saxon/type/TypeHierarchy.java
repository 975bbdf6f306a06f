// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import java.util.Optional;

import net.sf.saxon.Configuration;
import net.sf.saxon.z.IntSet;

public class TypeHierarchy {

    protected Configuration config;

    public TypeHierarchy(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public boolean isSubType(ItemType subtype, ItemType supertype) {
        Affinity r = relationship(subtype, supertype);
        return r == Affinity.SAME_TYPE || r == Affinity.SUBSUMED_BY;
    }

    /**
     * Work out how two item types relate. Atomic types follow their derivation, unions their
     * members; anything else is judged from the kinds of item the two types admit.
     */
    public Affinity relationship(ItemType t1, ItemType t2) {
        if (t1 == null || t2 == null) {
            return Affinity.DISJOINT;
        }
        if (t1.equals(t2)) {
            return Affinity.SAME_TYPE;
        }
        if (t2 instanceof AnyItemType) {
            return Affinity.SUBSUMED_BY;
        }
        if (t1 instanceof AnyItemType) {
            return Affinity.SUBSUMES;
        }
        if (t1 instanceof AtomicType && t2 instanceof AtomicType) {
            if (Type.isSubType((AtomicType) t1, (AtomicType) t2)) {
                return Affinity.SUBSUMED_BY;
            }
            if (Type.isSubType((AtomicType) t2, (AtomicType) t1)) {
                return Affinity.SUBSUMES;
            }
            return ((AtomicType) t1).getPrimitiveItemType() == ((AtomicType) t2).getPrimitiveItemType()
                    ? Affinity.OVERLAPS : Affinity.DISJOINT;
        }
        if (t1 instanceof AtomicType && t2 instanceof PlainType) {
            return memberRelationship((AtomicType) t1, (PlainType) t2, false);
        }
        if (t2 instanceof AtomicType && t1 instanceof PlainType) {
            return memberRelationship((AtomicType) t2, (PlainType) t1, true);
        }
        // Two specific function types are never compared by signature here, unlike in Saxon.
        if (t1 instanceof FunctionItemType && t2 instanceof AnyFunctionType) {
            return Affinity.SUBSUMED_BY;
        }
        if (t2 instanceof FunctionItemType && t1 instanceof AnyFunctionType) {
            return Affinity.SUBSUMES;
        }
        if (t1 instanceof JavaExternalObjectType && t2 instanceof JavaExternalObjectType) {
            Class<?> c1 = ((JavaExternalObjectType) t1).getJavaClass();
            Class<?> c2 = ((JavaExternalObjectType) t2).getJavaClass();
            if (c2.isAssignableFrom(c1)) {
                return Affinity.SUBSUMED_BY;
            } else if (c1.isAssignableFrom(c2)) {
                return Affinity.SUBSUMES;
            }
            return c1.isInterface() || c2.isInterface() ? Affinity.OVERLAPS : Affinity.DISJOINT;
        }
        UType u1 = t1.getUType();
        UType u2 = t2.getUType();
        if (!u1.overlaps(u2)) {
            return Affinity.DISJOINT;
        }
        // A type that admits every item of its UType (such as node() or element()) subsumes any
        // type whose items all fall within that UType.
        boolean t2Whole = t2.equals(u2.toItemType());
        boolean t1Whole = t1.equals(u1.toItemType());
        if (t2Whole && u2.subsumes(u1)) {
            return t1Whole && u1.equals(u2) ? Affinity.SAME_TYPE : Affinity.SUBSUMED_BY;
        }
        if (t1Whole && u1.subsumes(u2)) {
            return Affinity.SUBSUMES;
        }
        return Affinity.OVERLAPS;
    }

    private Affinity memberRelationship(AtomicType atomic, PlainType union, boolean reversed) {
        try {
            boolean overlaps = false;
            for (PlainType member : union.getPlainMemberTypes()) {
                Affinity a = relationship(atomic, member);
                if (a == Affinity.SAME_TYPE || a == Affinity.SUBSUMED_BY) {
                    return reversed ? Affinity.SUBSUMES : Affinity.SUBSUMED_BY;
                }
                if (a != Affinity.DISJOINT) {
                    overlaps = true;
                }
            }
            return overlaps ? Affinity.OVERLAPS : Affinity.DISJOINT;
        } catch (MissingComponentException e) {
            return Affinity.OVERLAPS;
        }
    }

    /**
     * Relationship of two schema types, following the chain of base types.
     */
    public Affinity schemaTypeRelationship(SchemaType s1, SchemaType s2) {
        if (s1 == null || s2 == null) {
            return Affinity.OVERLAPS;
        }
        if (s1.isSameType(s2)) {
            return Affinity.SAME_TYPE;
        }
        for (SchemaType t = s1.getBaseType(); t != null; t = t.getBaseType()) {
            if (t.isSameType(s2)) {
                return Affinity.SUBSUMED_BY;
            }
        }
        for (SchemaType t = s2.getBaseType(); t != null; t = t.getBaseType()) {
            if (t.isSameType(s1)) {
                return Affinity.SUBSUMES;
            }
        }
        return Affinity.DISJOINT;
    }

    protected Affinity computeContentRelationship(ItemType t1, ItemType t2, Optional<IntSet> on1, Optional<IntSet> on2) {
        // Always OVERLAPS here, whatever the arguments, while Saxon compares the two types'
        // content.
        return Affinity.OVERLAPS;
    }
}
