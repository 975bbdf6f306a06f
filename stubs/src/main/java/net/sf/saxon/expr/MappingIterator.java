// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

// Applies a function returning a sequence to each item of a base sequence and concatenates
// the results.
public class MappingIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final MappingFunction action;
    private SequenceIterator results = null;

    public MappingIterator(SequenceIterator base, MappingFunction action) {
        this.base = base;
        this.action = action;
    }

    @Override
    public Item next() throws XPathException {
        while (true) {
            if (results != null) {
                Item nextItem = results.next();
                if (nextItem != null) {
                    return nextItem;
                }
                results = null;
            }
            Item nextSource = base.next();
            if (nextSource == null) {
                return null;
            }
            results = action.map(nextSource);
        }
    }

    public void close() {
        if (results != null) {
            results.close();
        }
        base.close();
    }
}
