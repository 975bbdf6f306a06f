// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Genre;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;

public class LocalUnionType implements PlainType, UnionType {

    private final List<AtomicType> memberTypes;

    public LocalUnionType(List<AtomicType> memberTypes) {
        this.memberTypes = memberTypes;
    }

    public StructuredQName getTypeName() {
        return null;
    }

    public boolean isNamespaceSensitive() {
        for (AtomicType t : memberTypes) {
            if (t.isNamespaceSensitive()) {
                return true;
            }
        }
        return false;
    }

    public Iterable<AtomicType> getPlainMemberTypes() {
        return memberTypes;
    }

    public SequenceType getResultTypeOfCast() {
        return SequenceType.makeSequenceType(this, net.sf.saxon.expr.StaticProperty.ALLOWS_ZERO_OR_ONE);
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        for (AtomicType t : memberTypes) {
            StringConverter c = t.getStringConverter(rules);
            if (t.isNamespaceSensitive()) {
                c = (StringConverter) c.setNamespaceResolver(resolver);
            }
            ConversionResult r = c.convertString(value);
            if (r instanceof AtomicValue) {
                return (AtomicValue) r;
            }
        }
        throw new ValidationException("Value '" + value + "' does not match any member of " + this);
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
        for (AtomicType t : memberTypes) {
            if (t.matches(item, th)) {
                return true;
            }
        }
        return false;
    }

    public ItemType getPrimitiveItemType() {
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    public int getPrimitiveType() {
        return BuiltInAtomicType.ANY_ATOMIC.getFingerprint();
    }

    public UType getUType() {
        UType u = UType.VOID;
        for (AtomicType t : memberTypes) {
            u = u.union(t.getUType());
        }
        return u;
    }

    @Override
    public PlainType getAtomizedItemType() {
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("union(");
        for (int i = 0; i < memberTypes.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(memberTypes.get(i));
        }
        return sb.append(")").toString();
    }
}
