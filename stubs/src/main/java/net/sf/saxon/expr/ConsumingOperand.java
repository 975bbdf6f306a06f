// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

// A wrapper placed around an operand that is consumed from a stream; it evaluates the operand.
public class ConsumingOperand extends UnaryExpression {

    public ConsumingOperand(Expression subExpression) {
        super(subExpression);
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return getBaseExpression().iterate(context);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new ConsumingOperand(getBaseExpression().copy(rebindings));
    }

    @Override
    public String getExpressionName() {
        return "consume";
    }
}
