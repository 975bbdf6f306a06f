// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.ma.arrays;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandArray;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceExtent;

/**
 * The square array constructor [a, b, c]: each operand gives one member.
 */
public class SquareArrayConstructor extends Expression {

    private final OperandArray operanda;

    public SquareArrayConstructor(List<Expression> children) {
        operanda = new OperandArray(this, children.toArray(new Expression[0]), OperandRole.SAME_FOCUS_ACTION);
    }

    public OperandArray getOperanda() {
        return operanda;
    }

    public Operand getOperand(int i) {
        return operanda.getOperand(i);
    }

    @Override
    public Iterable<Operand> operands() {
        return operanda;
    }

    @Override
    public ItemType getItemType() {
        return ArrayItemType.getInstance();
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
        List<GroundedValue> members = new ArrayList<>();
        for (Operand o : operanda) {
            members.add(SequenceExtent.makeSequenceExtent(o.getChildExpression().iterate(context)));
        }
        return new SimpleArrayItem(members);
    }

    @Override
    public String getExpressionName() {
        return "arrayBlock";
    }
}
