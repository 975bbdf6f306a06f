/*
 * Runs a PreparedExpression carried in an external object, binding any further arguments to its
 * variables and evaluating it in a new context.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ExternalObject;

/**
 * Implementation of the extension function ext:eval(), to dynamically evaluate an expression
 * previously compiled using ext:compile()
 */
public class Eval extends Evaluate {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Starts from a new major context; the stack frame opened below holds only this
        // expression's variables.
        XPathContextMajor evalContext = context.newCleanContext();
        PreparedExpression preparedExpr =
                (PreparedExpression) ((ExternalObject)arguments[0].head()).getObject();
        evalContext.setOrigin(preparedExpr);
        evalContext.openStackFrame(preparedExpr.stackFrameMap);
        for (int i = 1; i < arguments.length; i++) {
            // Arguments bind by position: in a call with the expression, 5 and 'x', 5 goes to the
            // slot of variables[0] and 'x' to that of variables[1].
            int slot = preparedExpr.variables[i - 1].getLocalSlotNumber();
            evalContext.setLocalVariable(slot, arguments[i].iterate().materialize());
        }
        // Carries over the caller's focus, so the context item seen by the expression matches the
        // caller's.
        evalContext.setCurrentIterator(context.getCurrentIterator());
        return SequenceTool.toLazySequence(
                preparedExpr.expression.iterate(evalContext));
    }
}
