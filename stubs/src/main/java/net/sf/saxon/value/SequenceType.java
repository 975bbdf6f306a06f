// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.TypeHierarchy;

public class SequenceType {

    public static final SequenceType ANY_SEQUENCE = new SequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE);
    public static final SequenceType SINGLE_ITEM = new SequenceType(AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE);
    public static final SequenceType OPTIONAL_ITEM = new SequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType NON_EMPTY_SEQUENCE = new SequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ONE_OR_MORE);
    public static final SequenceType SINGLE_ATOMIC = new SequenceType(BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE);
    public static final SequenceType ATOMIC_SEQUENCE = new SequenceType(BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_MORE);
    public static final SequenceType SINGLE_STRING = new SequenceType(BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
    public static final SequenceType STRING_SEQUENCE = new SequenceType(BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE);
    public static final SequenceType SINGLE_INTEGER = new SequenceType(BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE);
    public static final SequenceType SINGLE_BOOLEAN = new SequenceType(BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
    public static final SequenceType SINGLE_QNAME = new SequenceType(BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE);
    public static final SequenceType OPTIONAL_NUMERIC = new SequenceType(NumericType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType SINGLE_NODE = new SequenceType(AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE);

    private final ItemType primaryType;
    private final int cardinality;

    public SequenceType(ItemType primaryType, int cardinality) {
        this.primaryType = primaryType;
        this.cardinality = cardinality;
    }

    public static SequenceType makeSequenceType(ItemType primaryType, int cardinality) {
        return new SequenceType(primaryType, cardinality);
    }

    public ItemType getPrimaryType() {
        return primaryType;
    }

    public int getCardinality() {
        return cardinality;
    }

    public boolean isSameType(SequenceType other, TypeHierarchy th) {
        return cardinality == other.cardinality
                && th.relationship(primaryType, other.primaryType) == net.sf.saxon.type.Affinity.SAME_TYPE;
    }

    public boolean matches(GroundedValue value, TypeHierarchy th) {
        int count = value.getLength();
        if (count == 0 ? !Cardinality.allowsZero(cardinality)
                : count > 1 ? !Cardinality.allowsMany(cardinality)
                : (cardinality & StaticProperty.ALLOWS_ONE) == 0) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (!primaryType.matches(value.itemAt(i), th)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SequenceType && cardinality == ((SequenceType) other).cardinality
                && primaryType.equals(((SequenceType) other).primaryType);
    }

    @Override
    public int hashCode() {
        return primaryType.hashCode() ^ cardinality;
    }

    @Override
    public String toString() {
        if (cardinality == StaticProperty.EMPTY) {
            return "empty-sequence()";
        }
        return primaryType + Cardinality.getOccurrenceIndicator(cardinality);
    }
}
