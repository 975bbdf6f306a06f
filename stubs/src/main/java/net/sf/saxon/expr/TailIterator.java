// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

// The items of a sequence from a given position (1-based) onwards.
public class TailIterator implements SequenceIterator {

    private final SequenceIterator base;
    private int toSkip;

    private TailIterator(SequenceIterator base, int start) {
        this.base = base;
        this.toSkip = start - 1;
    }

    public static SequenceIterator make(SequenceIterator base, int start) {
        return start <= 1 ? base : new TailIterator(base, start);
    }

    @Override
    public Item next() throws XPathException {
        while (toSkip > 0) {
            toSkip--;
            if (base.next() == null) {
                toSkip = 0;
                return null;
            }
        }
        return base.next();
    }

    public void close() {
        base.close();
    }
}
