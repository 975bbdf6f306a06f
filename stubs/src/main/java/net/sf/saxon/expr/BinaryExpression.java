// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.Token;

import java.util.Arrays;

// An expression with two operands and an operator (a token number from the parser's Token class).
public abstract class BinaryExpression extends Expression {

    private final Operand lhs;
    private final Operand rhs;
    protected int operator;

    public BinaryExpression(Expression p0, int op, Expression p1) {
        this.operator = op;
        lhs = new Operand(this, p0, getOperandRole(0));
        rhs = new Operand(this, p1, getOperandRole(1));
    }

    protected OperandRole getOperandRole(int arg) {
        return OperandRole.ATOMIC_SEQUENCE;
    }

    public Operand getLhs() {
        return lhs;
    }

    public Operand getRhs() {
        return rhs;
    }

    public Expression getLhsExpression() {
        return lhs.getChildExpression();
    }

    public Expression getRhsExpression() {
        return rhs.getChildExpression();
    }

    public void setRhsExpression(Expression child) {
        rhs.setChildExpression(child);
    }

    public int getOperator() {
        return operator;
    }

    @Override
    public Iterable<Operand> operands() {
        return Arrays.asList(lhs, rhs);
    }

    @Override
    public String toShortString() {
        return getLhsExpression().toShortString() + " " + Token.tokens[operator] + " " + getRhsExpression().toShortString();
    }
}
