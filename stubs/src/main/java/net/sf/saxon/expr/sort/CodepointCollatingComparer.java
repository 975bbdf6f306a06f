// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.value.AtomicValue;

/** Compares string values by codepoints. */
public class CodepointCollatingComparer implements AtomicComparer {

    private static final CodepointCollatingComparer THE_INSTANCE = new CodepointCollatingComparer();

    public static CodepointCollatingComparer getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public StringCollator getCollator() {
        return CodepointCollator.getInstance();
    }

    @Override
    public AtomicComparer provideContext(XPathContext context) {
        return this;
    }

    @Override
    public int compareAtomicValues(AtomicValue a, AtomicValue b) {
        return CodepointCollator.compareCS(a.getStringValueCS(), b.getStringValueCS());
    }

    @Override
    public boolean comparesEqual(AtomicValue a, AtomicValue b) {
        return a.getStringValue().equals(b.getStringValue());
    }

    @Override
    public String save() {
        return "CCC";
    }
}
