// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.flwor;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/** Evaluates the return expression of a FLWOR expression for each tuple pulled from the stream. */
public class ReturnClauseIterator implements SequenceIterator {

    private final TuplePull base;
    private final FLWORExpression flwor;
    private final XPathContext context;
    private SequenceIterator results = null;

    public ReturnClauseIterator(TuplePull base, FLWORExpression flwor, XPathContext context) {
        this.base = base;
        this.flwor = flwor;
        this.context = context;
    }

    @Override
    public Item next() throws XPathException {
        while (true) {
            if (results != null) {
                Item next = results.next();
                if (next != null) {
                    return next;
                }
                results = null;
            }
            if (base.nextTuple(context)) {
                results = flwor.getReturnClause().iterate(context);
            } else {
                return null;
            }
        }
    }

    @Override
    public void close() {
        if (results != null) {
            results.close();
        }
        base.close();
    }
}
