// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.trans.NoDynamicContextException;
import java.util.Collections;
import java.util.Iterator;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.tree.iter.SingleAtomicIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.UType;

public abstract class AtomicValue implements Item, AtomicSequence, ConversionResult, AtomicMatchKey {

    protected AtomicType typeLabel;

    public AtomicType getItemType() {
        return typeLabel;
    }

    public abstract BuiltInAtomicType getPrimitiveType();

    public UType getUType() {
        return getItemType().getUType();
    }

    /**
     * Make a copy of this value with a different type label (a subtype of its own type).
     */
    public abstract AtomicValue copyAsSubType(AtomicType typeLabel);

    protected abstract CharSequence getPrimitiveStringValue();

    @Override
    public final CharSequence getStringValueCS() {
        return getPrimitiveStringValue();
    }

    @Override
    public String getStringValue() {
        return getStringValueCS().toString();
    }

    @Override
    public CharSequence getCanonicalLexicalRepresentation() {
        return getStringValueCS();
    }

    /**
     * The value used when comparing values under schema rules (for example for enumeration facets).
     */
    @Override
    public Comparable<?> getSchemaComparable() {
        return getStringValue();
    }

    /**
     * A key for comparing this value with others under the XPath eq operator: values that are
     * equal give equal keys.
     */
    public AtomicMatchKey getXPathComparable(boolean ordered, StringCollator collator, int implicitTimezone)
            throws NoDynamicContextException {
        // This stub ignores all three arguments and returns the value itself, unlike Saxon, where
        // each type builds its own key using the collator or implicit timezone.
        return this;
    }

    @Override
    public AtomicValue head() {
        return this;
    }

    @Override
    public AtomicIterator<AtomicValue> iterate() {
        return new SingleAtomicIterator<>(this);
    }

    @Override
    public AtomicValue itemAt(int n) {
        return n == 0 ? this : null;
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public Iterator<AtomicValue> iterator() {
        return Collections.singletonList(this).iterator();
    }

    @Override
    public AtomicSequence atomize() {
        return this;
    }

    @Override
    public AtomicValue asAtomic() {
        return this;
    }

    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        throw new XPathException("Effective boolean value is not defined for an atomic value of type "
                + getItemType().getDisplayName(), "FORG0006");
    }

    public boolean isNaN() {
        return false;
    }

    @Override
    public String toString() {
        return "\"" + getStringValueCS() + "\"";
    }
}
