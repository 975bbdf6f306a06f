// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.BooleanValue;

// "some/every $x in SEQ satisfies TEST".
public class QuantifiedExpression extends Assignation {

    protected int operator;

    public QuantifiedExpression() {
    }

    // Token.SOME or Token.EVERY
    public int getOperator() {
        return operator;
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

    @Override
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        boolean some = operator != Token.EVERY;
        SequenceIterator base = getSequence().iterate(context);
        Item it;
        while ((it = base.next()) != null) {
            context.setLocalVariable(getLocalSlotNumber(), it);
            if (getAction().effectiveBooleanValue(context) == some) {
                base.close();
                return some;
            }
        }
        return !some;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        QuantifiedExpression q = new QuantifiedExpression();
        copyBindingTo(q);
        q.operator = operator;
        q.setSequence(getSequence().copy(rebindings));
        Expression action = getAction().copy(rebindings);
        ExpressionTool.rebindVariableReferences(action, this, q);
        q.setAction(action);
        return q;
    }

    @Override
    public String getExpressionName() {
        return operator == Token.EVERY ? "every" : "some";
    }
}
