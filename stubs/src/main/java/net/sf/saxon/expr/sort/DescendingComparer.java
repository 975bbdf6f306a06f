// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.value.AtomicValue;

/** Reverses the ordering of another comparer. */
public class DescendingComparer implements AtomicComparer {

    private final AtomicComparer baseComparer;

    public DescendingComparer(AtomicComparer base) {
        this.baseComparer = base;
    }

    @Override
    public StringCollator getCollator() {
        return baseComparer.getCollator();
    }

    @Override
    public AtomicComparer provideContext(XPathContext context) {
        AtomicComparer newBase = baseComparer.provideContext(context);
        return newBase == baseComparer ? this : new DescendingComparer(newBase);
    }

    @Override
    public int compareAtomicValues(AtomicValue a, AtomicValue b) throws NoDynamicContextException {
        return -baseComparer.compareAtomicValues(a, b);
    }

    @Override
    public boolean comparesEqual(AtomicValue a, AtomicValue b) throws NoDynamicContextException {
        return baseComparer.comparesEqual(a, b);
    }

    @Override
    public String save() {
        return "DESC|" + baseComparer.save();
    }
}
