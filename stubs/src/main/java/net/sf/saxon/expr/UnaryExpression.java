// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.type.ItemType;

import java.util.Collections;

// An expression with a single operand.
public abstract class UnaryExpression extends Expression {

    private final Operand operand;

    public UnaryExpression(Expression p0) {
        operand = new Operand(this, p0, getOperandRole());
    }

    protected OperandRole getOperandRole() {
        return OperandRole.SAME_FOCUS_ACTION;
    }

    public Expression getBaseExpression() {
        return operand.getChildExpression();
    }

    public Operand getOperand() {
        return operand;
    }

    @Override
    public Iterable<Operand> operands() {
        return Collections.singletonList(operand);
    }

    @Override
    public ItemType getItemType() {
        return getBaseExpression().getItemType();
    }

    @Override
    protected int computeCardinality() {
        return getBaseExpression().getCardinality();
    }

    @Override
    public String toShortString() {
        return getExpressionName() + "(" + getBaseExpression().toShortString() + ")";
    }
}
