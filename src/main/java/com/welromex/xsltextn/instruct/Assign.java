package com.welromex.xsltextn.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * The compiled form of the saxon:assign instruction: the value of the select expression replaces
 * the current value of a global variable, for the rest of the run. The instruction itself
 * produces no output.
 */
public class Assign extends Instruction {

    private final Operand selectOp;
    private GlobalVariable binding;

    /**
     * Create a saxon:assign instruction. The variable is supplied later, by {@link #fixup}.
     *
     * @param select the expression giving the new value
     */
    public Assign(Expression select) {
        selectOp = new Operand(this, select, OperandRole.SAME_FOCUS_ACTION);
    }

    /**
     * Supply the global variable to which the value is assigned
     *
     * @param binding the target variable
     */
    public void fixup(GlobalVariable binding) {
        this.binding = binding;
    }

    public Expression getSelect() {
        return selectOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(selectOp);
    }

    @Override
    public TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException {
        // The value is materialized before it is stored, so the variable keeps the items
        // themselves rather than a lazy sequence still tied to this evaluation context.
        GroundedValue value = getSelect().iterate(context).materialize();
        // Each package has its own bindery, so the variable's package data decides where the value
        // goes. fixup must have been called before this point.
        context.getController().getBindery(binding.getPackageData()).setGlobalVariable(binding, value);
        return null;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        Assign a = new Assign(getSelect().copy(rebindings));
        // The copy assigns to the same variable as the original.
        a.fixup(binding);
        a.setLocation(getLocation());
        return a;
    }

    @Override
    public String getExpressionName() {
        return "assign";
    }

    /**
     * Export the instruction with the variable name and the select expression, as the package
     * loader reads them back.
     */
    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("assign", this);
        // Export reads the binding, so fixup must have been called before this too.
        out.emitAttribute("name", binding.getVariableQName().getEQName());
        getSelect().export(out);
        out.endElement();
    }
}
