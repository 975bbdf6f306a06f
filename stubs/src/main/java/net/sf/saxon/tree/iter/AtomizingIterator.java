// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import java.util.Iterator;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Delivers the atomized values of the items of the base iterator.
 */
public class AtomizingIterator implements SequenceIterator {

    private final SequenceIterator base;
    private Iterator<AtomicValue> current = null;

    public AtomizingIterator(SequenceIterator base) {
        this.base = base;
    }

    @Override
    public AtomicValue next() throws XPathException {
        while (true) {
            if (current != null && current.hasNext()) {
                return current.next();
            }
            Item item = base.next();
            if (item == null) {
                current = null;
                return null;
            }
            current = item.atomize().iterator();
        }
    }

    @Override
    public void close() {
        base.close();
    }
}
