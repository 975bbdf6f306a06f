// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

// A call on a function, with its argument expressions as operands.
public abstract class FunctionCall extends Expression {

    private OperandArray operanda;

    protected void setOperanda(Expression[] args, OperandRole role) {
        operanda = new OperandArray(this, args, role);
    }

    public OperandArray getOperanda() {
        return operanda;
    }

    public Expression getArg(int n) {
        return operanda.getOperandExpression(n);
    }

    public int getArity() {
        return operanda.getNumberOfOperands();
    }

    public Expression[] getArguments() {
        Expression[] args = new Expression[getArity()];
        for (int i = 0; i < args.length; i++) {
            args[i] = getArg(i);
        }
        return args;
    }

    @Override
    public Iterable<Operand> operands() {
        return operanda;
    }

    // The values of the arguments, evaluated eagerly.
    protected Sequence[] evaluateArguments(XPathContext context) throws XPathException {
        Sequence[] actuals = new Sequence[getArity()];
        for (int i = 0; i < actuals.length; i++) {
            actuals[i] = getArg(i).iterate(context).materialize();
        }
        return actuals;
    }
}
