// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;

// Compares a numeric operand with an integer constant.
public class CompareToIntegerConstant extends CompareToConstant {

    private final long comparand;

    public CompareToIntegerConstant(Expression operand, int operator, long comparand) {
        super(operand);
        this.operator = operator;
        this.comparand = comparand;
    }

    public long getComparand() {
        return comparand;
    }

    @Override
    public Expression getRhsExpression() {
        return Literal.makeLiteral(Int64Value.makeIntegerValue(comparand));
    }

    @Override
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        NumericValue n = (NumericValue) getBaseExpression().evaluateItem(context);
        // A NaN operand gives false for every operator here, whereas Saxon gives true for ne.
        if (n == null || n.isNaN()) {
            return false;
        }
        return interpretComparisonResult(n.compareTo(comparand));
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new CompareToIntegerConstant(getBaseExpression().copy(rebindings), operator, comparand);
    }

    @Override
    public String getExpressionName() {
        return "compareToInt";
    }
}
