// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.trans.XPathException;

// "A or B".
public class OrExpression extends BooleanExpression {

    public OrExpression(Expression p1, Expression p2) {
        super(p1, Token.OR, p2);
    }

    @Override
    public boolean effectiveBooleanValue(XPathContext c) throws XPathException {
        return getLhsExpression().effectiveBooleanValue(c) || getRhsExpression().effectiveBooleanValue(c);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        OrExpression o = new OrExpression(getLhsExpression().copy(rebindings), getRhsExpression().copy(rebindings));
        o.setRetainedStaticContext(getRetainedStaticContext());
        o.setLocation(getLocation());
        return o;
    }

    @Override
    public String getExpressionName() {
        return "or-expression";
    }
}
