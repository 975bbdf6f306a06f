// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

// Keeps the items of a base sequence (the context's current iterator) for which a predicate holds.
public class FilterIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final Expression filter;
    private final XPathContext filterContext;

    public FilterIterator(SequenceIterator base, Expression filter, XPathContext context) {
        this.filter = filter;
        this.filterContext = context.newMinorContext();
        this.base = filterContext.trackFocus(base);
    }

    @Override
    public Item next() throws XPathException {
        Item next;
        while ((next = base.next()) != null) {
            if (testPredicateValue(filter.iterate(filterContext), filterContext.getCurrentIterator().position(), filter)) {
                return next;
            }
        }
        return null;
    }

    public void close() {
        base.close();
    }

    // A numeric predicate value selects the item at that position; any other value is taken
    // for its effective boolean value.
    public static boolean testPredicateValue(SequenceIterator iterator, long position, Expression filter)
            throws XPathException {
        Item first = iterator.next();
        if (first == null) {
            return false;
        }
        if (first instanceof NodeInfo) {
            return true;
        }
        Item second = iterator.next();
        if (second != null) {
            throw new XPathException("Effective boolean value is not defined for a sequence of two or more items "
                                     + "starting with an atomic value", "FORG0006", filter.getLocation());
        }
        if (first instanceof NumericValue) {
            return ((NumericValue) first).compareTo(position) == 0;
        }
        return ExpressionTool.effectiveBooleanValue(first);
    }
}
