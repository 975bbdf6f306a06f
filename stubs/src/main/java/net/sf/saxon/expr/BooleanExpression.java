// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.BooleanValue;

import java.util.List;

// "and" and "or".
public abstract class BooleanExpression extends BinaryExpression {

    public BooleanExpression(Expression p1, int operator, Expression p2) {
        super(p1, operator, p2);
    }

    // Splits "A and B and C" into its terms A, B, C.
    public static void listAndComponents(Expression exp, List<Expression> list) {
        if (exp instanceof AndExpression) {
            listAndComponents(((AndExpression) exp).getLhsExpression(), list);
            listAndComponents(((AndExpression) exp).getRhsExpression(), list);
        } else {
            list.add(exp);
        }
    }

    @Override
    protected OperandRole getOperandRole(int arg) {
        return new OperandRole(0, OperandUsage.INSPECTION);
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
}
