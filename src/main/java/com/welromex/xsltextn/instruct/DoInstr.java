package com.welromex.xsltextn.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * The compiled form of the saxon:do instruction: the expression is evaluated for its side
 * effects and its result is discarded, so the instruction always produces an empty sequence.
 */
public class DoInstr extends Instruction {

    private final Operand actionOp;

    /**
     * Create a saxon:do instruction
     *
     * @param action the expression to be evaluated
     */
    public DoInstr(Expression action) {
        // The action is evaluated with the instruction's own focus.
        actionOp = new Operand(this, action, OperandRole.SAME_FOCUS_ACTION);
    }

    public Expression getAction() {
        return actionOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(actionOp);
    }

    /**
     * Nothing is written to the output, whatever the action returns; the null return means there
     * is no tail call left to run.
     */
    @Override
    public TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException {
        // Every item is read so that all side effects of the evaluation take place.
        SequenceIterator iter = getAction().iterate(context);
        while (iter.next() != null) {
        }
        return null;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The copy keeps the location, so errors from it report the same place in the stylesheet.
        DoInstr d = new DoInstr(getAction().copy(rebindings));
        d.setLocation(getLocation());
        return d;
    }

    @Override
    public String getExpressionName() {
        return "do";
    }
}
