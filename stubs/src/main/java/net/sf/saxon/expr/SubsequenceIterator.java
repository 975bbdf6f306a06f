// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

// The items of a sequence from position min to position max inclusive (1-based).
public class SubsequenceIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final int min;
    private final int max;
    private int position = 0;

    private SubsequenceIterator(SequenceIterator base, int min, int max) {
        this.base = base;
        this.min = Math.max(min, 1);
        this.max = max;
    }

    public static SequenceIterator make(SequenceIterator base, int min, int max) {
        return new SubsequenceIterator(base, min, max);
    }

    @Override
    public Item next() throws XPathException {
        while (position + 1 < min) {
            position++;
            if (base.next() == null) {
                position = max;
                return null;
            }
        }
        if (position >= max) {
            base.close();
            return null;
        }
        Item item = base.next();
        position++;
        if (item == null) {
            position = max;
        }
        return item;
    }

    public void close() {
        base.close();
    }
}
