// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

// Like MappingIterator, but the function is evaluated with each item of the base sequence as
// the context item: the context's current iterator is the base sequence.
public final class ContextMappingIterator implements SequenceIterator {

    private final ContextMappingFunction action;
    private final XPathContext context;
    private SequenceIterator stepIterator = null;

    public ContextMappingIterator(ContextMappingFunction action, XPathContext context) {
        this.action = action;
        this.context = context;
    }

    @Override
    public Item next() throws XPathException {
        while (true) {
            if (stepIterator != null) {
                Item nextItem = stepIterator.next();
                if (nextItem != null) {
                    return nextItem;
                }
                stepIterator = null;
            }
            if (context.getCurrentIterator().next() == null) {
                return null;
            }
            stepIterator = action.map(context);
        }
    }

    public void close() {
        if (stepIterator != null) {
            stepIterator.close();
        }
        context.getCurrentIterator().close();
    }
}
