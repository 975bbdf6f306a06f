// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.value.AtomicValue;

/** Compares values of one type whose natural ordering is the XPath ordering (numbers, booleans, ...). */
public class ComparableAtomicValueComparer implements AtomicComparer {

    private static final ComparableAtomicValueComparer THE_INSTANCE = new ComparableAtomicValueComparer();

    public static ComparableAtomicValueComparer getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public StringCollator getCollator() {
        return null;
    }

    @Override
    public AtomicComparer provideContext(XPathContext context) {
        return this;
    }

    @Override
    public int compareAtomicValues(AtomicValue a, AtomicValue b) {
        return GenericAtomicComparer.compare(a, b, null);
    }

    @Override
    public boolean comparesEqual(AtomicValue a, AtomicValue b) {
        return compareAtomicValues(a, b) == 0;
    }

    @Override
    public String save() {
        return "CAVC";
    }
}
