// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import java.util.Arrays;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Genre;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;

public class NumericType implements UnionType, PlainType {

    private static final NumericType INSTANCE = new NumericType();

    private static final List<AtomicType> MEMBERS =
            Arrays.asList(BuiltInAtomicType.DOUBLE, BuiltInAtomicType.FLOAT, BuiltInAtomicType.DECIMAL);

    private NumericType() {
    }

    public static NumericType getInstance() {
        return INSTANCE;
    }

    public static boolean isNumericType(ItemType type) {
        if (type == INSTANCE) {
            return true;
        }
        if (type instanceof AtomicType) {
            for (AtomicType m : MEMBERS) {
                if (Type.isSubType((AtomicType) type, m)) {
                    return true;
                }
            }
        }
        return false;
    }

    public StructuredQName getTypeName() {
        return new StructuredQName("xs", net.sf.saxon.lib.NamespaceConstant.SCHEMA, "numeric");
    }

    public boolean isNamespaceSensitive() {
        return false;
    }

    public Iterable<AtomicType> getPlainMemberTypes() {
        return MEMBERS;
    }

    public SequenceType getResultTypeOfCast() {
        return SequenceType.OPTIONAL_NUMERIC;
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        ValidationFailure last = null;
        for (AtomicType m : MEMBERS) {
            ConversionResult r = m.getStringConverter(rules).convertString(value);
            if (r instanceof AtomicValue) {
                return (AtomicValue) r;
            }
            last = (ValidationFailure) r;
        }
        throw last.makeException();
    }

    @Override
    public Genre getGenre() {
        return Genre.ATOMIC;
    }

    @Override
    public boolean isPlainType() {
        return true;
    }

    public boolean matches(Item item, TypeHierarchy th) {
        return item instanceof AtomicValue && isNumericType(((AtomicValue) item).getItemType());
    }

    public ItemType getPrimitiveItemType() {
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    public int getPrimitiveType() {
        return BuiltInAtomicType.ANY_ATOMIC.getFingerprint();
    }

    public UType getUType() {
        return UType.DOUBLE.union(UType.FLOAT).union(UType.DECIMAL);
    }

    @Override
    public PlainType getAtomizedItemType() {
        return this;
    }

    @Override
    public String toString() {
        return "xs:numeric";
    }
}
