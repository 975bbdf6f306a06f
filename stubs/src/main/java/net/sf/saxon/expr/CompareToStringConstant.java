// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

// Compares a string operand with a string constant.
public class CompareToStringConstant extends CompareToConstant {

    private final String comparand;

    public CompareToStringConstant(Expression operand, int operator, String comparand) {
        super(operand);
        this.operator = operator;
        this.comparand = comparand;
    }

    public String getComparand() {
        return comparand;
    }

    @Override
    public Expression getRhsExpression() {
        return new StringLiteral(comparand);
    }

    @Override
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        Item item = getBaseExpression().evaluateItem(context);
        if (item == null) {
            return false;
        }
        // Orders by UTF-16 unit; Saxon orders by codepoint, which differs above U+FFFF.
        return interpretComparisonResult(item.getStringValue().compareTo(comparand));
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new CompareToStringConstant(getBaseExpression().copy(rebindings), operator, comparand);
    }

    @Override
    public String getExpressionName() {
        return "compareToString";
    }
}
