// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A value not yet evaluated: an expression with the context in which to evaluate it.
 */
public class Closure implements Sequence {

    protected Expression expression;
    protected XPathContext savedXPathContext;

    public Closure() {
    }

    public static Sequence make(Expression expression, XPathContext context, int ref) throws XPathException {
        Closure c = ref == 1 ? new Closure() : new MemoClosure();
        c.setExpression(expression);
        c.saveContext(expression, context);
        return c;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    public void setSavedXPathContext(XPathContextMajor context) {
        this.savedXPathContext = context;
    }

    /**
     * Keeps the given context object itself, where Saxon saves a new copy of it.
     */
    public void saveContext(Expression expression, XPathContext context) {
        this.savedXPathContext = context;
    }

    @Override
    public Item head() throws XPathException {
        return iterate().next();
    }

    @Override
    public SequenceIterator iterate() throws XPathException {
        return expression.iterate(savedXPathContext);
    }
}
