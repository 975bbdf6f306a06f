// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

// An arithmetic expression ("+", "-", "*", ...), evaluated by a calculator chosen for the
// operand types.
public class ArithmeticExpression extends BinaryExpression {

    protected Calculator calculator;

    public ArithmeticExpression(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    public Calculator getCalculator() {
        return calculator;
    }

    public void setCalculator(Calculator calculator) {
        this.calculator = calculator;
    }

    @Override
    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        AtomicValue v0 = (AtomicValue) getLhsExpression().evaluateItem(context);
        if (v0 == null) {
            return null;
        }
        AtomicValue v1 = (AtomicValue) getRhsExpression().evaluateItem(context);
        if (v1 == null) {
            return null;
        }
        if (calculator == null) {
            // Without a calculator this stub throws, whereas Saxon picks one at run time from the
            // operand types.
            throw new UnsupportedOperationException("not in the stand-in: arithmetic without a calculator");
        }
        return calculator.compute(v0, v1, context);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        ArithmeticExpression ae = new ArithmeticExpression(getLhsExpression().copy(rebindings), operator, getRhsExpression().copy(rebindings));
        ae.calculator = calculator;
        ae.setRetainedStaticContext(getRetainedStaticContext());
        ae.setLocation(getLocation());
        return ae;
    }

    @Override
    public String getExpressionName() {
        return "arithmetic";
    }
}
