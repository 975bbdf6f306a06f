// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;

/**
 * A closure for an expression that yields at most one item, evaluated once.
 */
public class SingletonClosure extends Closure {

    private boolean built = false;
    private Item value = null;

    public SingletonClosure(Expression exp, XPathContext context) {
        this.expression = exp;
        this.savedXPathContext = context;
    }

    public synchronized Item asItem() throws XPathException {
        if (!built) {
            value = expression.evaluateItem(savedXPathContext);
            built = true;
        }
        return value;
    }

    @Override
    public Item head() throws XPathException {
        return asItem();
    }

    @Override
    public SequenceIterator iterate() throws XPathException {
        Item item = asItem();
        return item == null ? EmptyIterator.getInstance() : SingletonIterator.makeIterator(item);
    }
}
