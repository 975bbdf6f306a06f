// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public class LazySequence implements Sequence {

    private final SequenceIterator iterator;
    private boolean used;

    public LazySequence(SequenceIterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public Item head() throws XPathException {
        return iterate().next();
    }

    @Override
    public synchronized SequenceIterator iterate() throws XPathException {
        if (used) {
            throw new IllegalStateException("A LazySequence can only be read once");
        }
        used = true;
        return iterator;
    }
}
