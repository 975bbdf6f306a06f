// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;

/** An instruction that creates a text, comment, attribute or processing-instruction node from a string value. */
public abstract class SimpleNodeConstructor extends Instruction {

    protected Operand selectOp;

    protected SimpleNodeConstructor(Expression select) {
        selectOp = new Operand(this, select, OperandRole.SAME_FOCUS_ACTION);
        adoptChildExpression(select);
    }

    public Expression getSelect() {
        return selectOp.getChildExpression();
    }

    @Override
    public String getStreamerName() {
        return "SimpleNodeConstructor";
    }
}
