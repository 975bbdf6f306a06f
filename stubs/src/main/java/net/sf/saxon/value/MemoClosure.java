// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A closure that remembers its value once it has been evaluated.
 */
public class MemoClosure extends Closure {

    private GroundedValue value;

    public MemoClosure() {
    }

    @Override
    public synchronized GroundedValue materialize() throws XPathException {
        if (value == null) {
            value = SequenceExtent.makeSequenceExtent(super.iterate());
        }
        return value;
    }

    @Override
    public SequenceIterator iterate() throws XPathException {
        return materialize().iterate();
    }

    public Item itemAt(int n) throws XPathException {
        return materialize().itemAt(n);
    }
}
