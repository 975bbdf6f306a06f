// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.BooleanValue;

// A value comparison of an operand against a constant.
public abstract class CompareToConstant extends UnaryExpression implements ComparisonExpression {

    protected int operator;

    public CompareToConstant(Expression p0) {
        super(p0);
    }

    public int getComparisonOperator() {
        return operator;
    }

    @Override
    public int getSingletonOperator() {
        return operator;
    }

    @Override
    public Expression getLhsExpression() {
        return getBaseExpression();
    }

    @Override
    public AtomicComparer getAtomicComparer() {
        return null;
    }

    @Override
    public boolean convertsUntypedToOther() {
        return true;
    }

    @Override
    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    @Override
    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    // Whether a comparison result (negative, zero, positive) satisfies the operator.
    protected boolean interpretComparisonResult(int c) {
        switch (operator) {
            case net.sf.saxon.expr.parser.Token.FEQ:
                return c == 0;
            case net.sf.saxon.expr.parser.Token.FNE:
                return c != 0;
            case net.sf.saxon.expr.parser.Token.FGT:
                return c > 0;
            case net.sf.saxon.expr.parser.Token.FGE:
                return c >= 0;
            case net.sf.saxon.expr.parser.Token.FLT:
                return c < 0;
            case net.sf.saxon.expr.parser.Token.FLE:
                return c <= 0;
            default:
                throw new IllegalStateException("Unknown operator " + operator);
        }
    }
}
