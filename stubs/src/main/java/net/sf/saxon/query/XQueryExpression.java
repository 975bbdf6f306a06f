// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.query;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

// A compiled query: the body of the main module, ready to run.
public class XQueryExpression {

    protected Expression expression;
    protected QueryModule mainModule;
    private final boolean streaming;

    public XQueryExpression(Expression exp, QueryModule mainModule, boolean streaming) throws XPathException {
        this.expression = exp;
        this.mainModule = mainModule;
        this.streaming = streaming;
    }

    // Running a query needs a controller with its global variables, parameters and context
    // item bound; that machinery is not in the stand-in.
    public SequenceIterator iterator(DynamicQueryContext env) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
