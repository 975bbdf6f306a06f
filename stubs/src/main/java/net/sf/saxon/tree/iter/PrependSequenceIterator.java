// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class PrependSequenceIterator implements SequenceIterator {

    private Item start;
    private final SequenceIterator base;

    public PrependSequenceIterator(Item start, SequenceIterator base) {
        this.start = start;
        this.base = base;
    }

    @Override
    public Item next() throws XPathException {
        if (start != null) {
            Item n = start;
            start = null;
            return n;
        }
        return base.next();
    }

    @Override
    public void close() {
        base.close();
    }
}
