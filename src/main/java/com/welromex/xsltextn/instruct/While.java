package com.welromex.xsltextn.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.trans.XPathException;

/**
 * The compiled form of the saxon:while instruction: the body is evaluated repeatedly, its output
 * written each time, for as long as the condition is true. The condition is tested before each
 * evaluation of the body, so it must depend on something the body changes (typically a variable
 * updated with saxon:assign).
 */
public class While extends Instruction {

    private final Operand testOp;
    private final Operand actionOp;

    /**
     * Create a saxon:while instruction
     *
     * @param test   the condition, evaluated to its effective boolean value
     * @param action the body of the loop
     */
    public While(Expression test, Expression action) {
        // Both operands keep the instruction's focus, so the context item is the same on every
        // pass.
        testOp = new Operand(this, test, OperandRole.SAME_FOCUS_ACTION);
        actionOp = new Operand(this, action, OperandRole.SAME_FOCUS_ACTION);
    }

    public Expression getCondition() {
        return testOp.getChildExpression();
    }

    public Expression getAction() {
        return actionOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(testOp, actionOp);
    }

    @Override
    public TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException {
        // The condition is evaluated afresh before each pass with the same context. If it is false
        // at the start, the body never runs; if nothing it reads changes, the loop never ends.
        while (getCondition().effectiveBooleanValue(context)) {
            // Each pass writes straight to the same output, so the passes' results appear in
            // order.
            getAction().process(output, context);
        }
        // Null means there is no tail call left to run.
        return null;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        While w = new While(getCondition().copy(rebindings), getAction().copy(rebindings));
        w.setLocation(getLocation());
        return w;
    }

    @Override
    public String getExpressionName() {
        return "while";
    }
}
