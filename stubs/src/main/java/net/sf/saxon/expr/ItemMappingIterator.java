// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

// Applies a function to each item of a base sequence; null results are dropped.
public class ItemMappingIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final ItemMappingFunction action;
    private final boolean oneToOne;

    public ItemMappingIterator(SequenceIterator base, ItemMappingFunction action) {
        this(base, action, false);
    }

    public ItemMappingIterator(SequenceIterator base, ItemMappingFunction action, boolean oneToOne) {
        this.base = base;
        this.action = action;
        // oneToOne is stored but never read here; Saxon uses it so the iterator can report its
        // length.
        this.oneToOne = oneToOne;
    }

    protected SequenceIterator getBaseIterator() {
        return base;
    }

    protected ItemMappingFunction getMappingFunction() {
        return action;
    }

    @Override
    public Item next() throws XPathException {
        while (true) {
            Item nextSource = base.next();
            if (nextSource == null) {
                return null;
            }
            Item current = action.mapItem(nextSource);
            if (current != null) {
                return current;
            }
        }
    }

    public void close() {
        base.close();
    }
}
