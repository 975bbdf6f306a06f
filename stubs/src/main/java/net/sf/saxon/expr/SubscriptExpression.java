// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.NumericValue;

import java.util.Arrays;

// "E[N]" where N is numeric and does not depend on the focus: the item at position N.
public class SubscriptExpression extends Expression {

    private final Operand baseOp;
    private final Operand subscriptOp;

    public SubscriptExpression(Expression base, Expression subscript) {
        baseOp = new Operand(this, base, OperandRole.SAME_FOCUS_ACTION);
        subscriptOp = new Operand(this, subscript, OperandRole.ATOMIC_SEQUENCE);
    }

    public Expression getBaseExpression() {
        return baseOp.getChildExpression();
    }

    public Expression getSubscriptExpression() {
        return subscriptOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return Arrays.asList(baseOp, subscriptOp);
    }

    @Override
    public ItemType getItemType() {
        return getBaseExpression().getItemType();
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
        NumericValue index = (NumericValue) getSubscriptExpression().evaluateItem(context);
        if (index == null || !index.isWholeNumber()) {
            return null;
        }
        long pos = index.longValue();
        if (pos < 1) {
            return null;
        }
        SequenceIterator iter = getBaseExpression().iterate(context);
        Item item = null;
        for (long i = 0; i < pos; i++) {
            item = iter.next();
            if (item == null) {
                return null;
            }
        }
        iter.close();
        return item;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        SubscriptExpression exp = new SubscriptExpression(getBaseExpression().copy(rebindings), getSubscriptExpression().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "subscript";
    }

    @Override
    public String getStreamerName() {
        return "SubscriptExpression";
    }
}
