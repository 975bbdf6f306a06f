// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.flwor;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/** The end of a push tuple stream: evaluates the return expression for each tuple. */
public class ReturnClausePush extends TuplePush {

    private final Expression returnExpr;

    public ReturnClausePush(Outputter outputter, Expression returnExpr) {
        super(outputter);
        this.returnExpr = returnExpr;
    }

    @Override
    public void processTuple(XPathContext context) throws XPathException {
        returnExpr.process(getOutputter(), context);
    }
}
