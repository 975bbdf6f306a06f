// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Compares atomic values of any types: strings under the collation, numbers by value, other
 * values by their natural ordering. Values that cannot be compared give a ClassCastException.
 */
public class GenericAtomicComparer implements AtomicComparer {

    private final StringCollator collator;
    private final XPathContext context;

    public GenericAtomicComparer(StringCollator collator, XPathContext context) {
        this.collator = collator == null ? CodepointCollator.getInstance() : collator;
        this.context = context;
    }

    @Override
    public StringCollator getCollator() {
        return collator;
    }

    @Override
    public AtomicComparer provideContext(XPathContext context) {
        return new GenericAtomicComparer(collator, context);
    }

    @Override
    public int compareAtomicValues(AtomicValue a, AtomicValue b) throws NoDynamicContextException {
        return compare(a, b, collator);
    }

    @Override
    public boolean comparesEqual(AtomicValue a, AtomicValue b) throws NoDynamicContextException {
        return compare(a, b, collator) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(AtomicValue a, AtomicValue b, StringCollator collator) {
        if (a instanceof StringValue && b instanceof StringValue) {
            if (collator == null) {
                return CodepointCollator.compareCS(a.getStringValueCS(), b.getStringValueCS());
            }
            return collator.compareStrings(a.getStringValueCS(), b.getStringValueCS());
        }
        if (a instanceof NumericValue && b instanceof NumericValue) {
            return ((NumericValue) a).compareTo((NumericValue) b);
        }
        if (a.getPrimitiveType() != b.getPrimitiveType()) {
            throw new ClassCastException("Cannot compare " + a.getPrimitiveType() + " with " + b.getPrimitiveType());
        }
        return ((Comparable) a.getSchemaComparable()).compareTo(b.getSchemaComparable());
    }

    @Override
    public String save() {
        return "GAC|" + collator.getCollationURI();
    }
}
