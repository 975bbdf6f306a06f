// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.trans.XPathException;

// "A and B".
public class AndExpression extends BooleanExpression {

    public AndExpression(Expression p1, Expression p2) {
        super(p1, Token.AND, p2);
    }

    @Override
    public boolean effectiveBooleanValue(XPathContext c) throws XPathException {
        return getLhsExpression().effectiveBooleanValue(c) && getRhsExpression().effectiveBooleanValue(c);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        AndExpression a = new AndExpression(getLhsExpression().copy(rebindings), getRhsExpression().copy(rebindings));
        a.setRetainedStaticContext(getRetainedStaticContext());
        a.setLocation(getLocation());
        return a;
    }

    @Override
    public String getExpressionName() {
        return "and-expression";
    }
}
