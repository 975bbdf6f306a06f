// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.value.AtomicValue;

// fn:min and fn:max
public abstract class Minimax extends SystemFunction {

    private boolean ignoreNaN = false;

    // True if NaN values are skipped rather than making the result NaN.
    public boolean isIgnoreNaN() {
        return ignoreNaN;
    }

    // The comparer for the function's (default) collation.
    public AtomicComparer getAtomicComparer(XPathContext context) throws XPathException {
        // Always the default collation, even for min#2 or max#2; Saxon compares with the collation
        // given as the second argument.
        String collationName = getRetainedStaticContext().getDefaultCollationName();
        StringCollator collator = context.getConfiguration().getCollation(collationName);
        return new GenericAtomicComparer(collator, context);
    }

    @Override
    public String getStreamerName() {
        return "Minimax";
    }

    // The least (or greatest) of the atomized values; NaN if any value is NaN (unless NaN is
    // ignored). Values are compared as they are: untypedAtomic is not converted and numeric
    // types are not promoted in the stand-in.
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        AtomicComparer comparer = getAtomicComparer(context);
        boolean isMax = this instanceof Max;
        AtomicValue best = null;
        SequenceIterator iter = arguments[0].iterate();
        Item item;
        while ((item = iter.next()) != null) {
            AtomicSequence atoms = item.atomize();
            for (int i = 0; i < atoms.getLength(); i++) {
                AtomicValue v = (AtomicValue) atoms.itemAt(i);
                if (v.isNaN()) {
                    if (ignoreNaN) {
                        continue;
                    }
                    return v;
                }
                if (best == null) {
                    best = v;
                } else {
                    int c = comparer.compareAtomicValues(v, best);
                    if (isMax ? c > 0 : c < 0) {
                        best = v;
                    }
                }
            }
        }
        return best == null ? ZeroOrOne.empty() : best;
    }

    public static class Min extends Minimax {
    }

    public static class Max extends Minimax {
    }
}
