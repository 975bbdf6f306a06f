// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import java.util.Arrays;
import java.util.Iterator;

// The operands of an expression with a variable number of children (such as a function call).
public class OperandArray implements Iterable<Operand> {

    private final Operand[] operandArray;

    public OperandArray(Expression parent, Expression[] args, OperandRole role) {
        operandArray = new Operand[args.length];
        for (int i = 0; i < args.length; i++) {
            operandArray[i] = new Operand(parent, args[i], role);
        }
    }

    public Operand getOperand(int n) {
        return operandArray[n];
    }

    public int getNumberOfOperands() {
        return operandArray.length;
    }

    public Operand[] copy() {
        Operand[] result = new Operand[operandArray.length];
        for (int i = 0; i < operandArray.length; i++) {
            Operand o = operandArray[i];
            result[i] = new Operand(o.getParentExpression(), o.getChildExpression(), o.getOperandRole());
        }
        return result;
    }

    public Expression getOperandExpression(int n) {
        return operandArray[n].getChildExpression();
    }

    @Override
    public Iterator<Operand> iterator() {
        return Arrays.asList(operandArray).iterator();
    }
}
