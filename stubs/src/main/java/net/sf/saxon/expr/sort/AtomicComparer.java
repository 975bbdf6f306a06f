// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.value.AtomicValue;

/** Compares two atomic values, for ordering or for equality. */
public interface AtomicComparer {

    StringCollator getCollator();

    /** A comparer bound to the dynamic context (for example, for the implicit timezone). */
    AtomicComparer provideContext(XPathContext context);

    int compareAtomicValues(AtomicValue a, AtomicValue b) throws NoDynamicContextException;

    boolean comparesEqual(AtomicValue a, AtomicValue b) throws NoDynamicContextException;

    /** A short description of the comparer, for export. */
    String save();
}
