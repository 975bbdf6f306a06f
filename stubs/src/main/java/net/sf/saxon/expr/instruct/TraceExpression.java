// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;

/** A wrapper that notifies a trace listener around the evaluation of its child. */
public abstract class TraceExpression extends Instruction {

    protected Operand baseOp;

    protected TraceExpression(Expression child) {
        baseOp = new Operand(this, child, OperandRole.SAME_FOCUS_ACTION);
        adoptChildExpression(child);
    }

    public Expression getChild() {
        return baseOp.getChildExpression();
    }

    @Override
    public String getStreamerName() {
        return "TraceExpr";
    }
}
