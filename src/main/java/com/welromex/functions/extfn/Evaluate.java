package com.welromex.functions.extfn;

import net.sf.saxon.expr.ContextOriginator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * Implementation of the extension functions ext:compile() and ext:evaluate(). ext:compile($xpath)
 * compiles an XPath expression supplied as a string and returns it as an external object, for
 * later evaluation by ext:eval(); ext:evaluate($xpath, $p1, ...) compiles and evaluates it in one
 * step. In both cases the expression is compiled with the namespaces and base URI of the calling
 * expression, and may refer to the parameters $p1 to $p9, which take the values of the second and
 * following arguments of the evaluating call.
 */
public class Evaluate extends SystemFunction {

    /**
     * The number of parameter variables ($p1 to $p9) available to a compiled expression
     */
    public static final int MAX_PARAMS = 9;

    /**
     * An XPath expression compiled by ext:compile() or ext:evaluate(), together with the stack
     * frame that holds its parameter variables
     */
    public static class PreparedExpression implements ContextOriginator {
        public Expression expression;
        public XPathVariable[] variables;
        public SlotManager stackFrameMap;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The expression is compiled afresh on every call, for ext:compile() and ext:evaluate()
        // alike; only ext:compile() returns it unevaluated, wrapped as an external object.
        PreparedExpression preparedExpr = prepareExpression(arguments[0].head().getStringValue());
        // The same class is registered as both ext:compile and ext:evaluate, so the local part of
        // the function name selects the behaviour.
        if (getFunctionName().getLocalPart().equals("compile")) {
            return new ObjectValue<>(preparedExpr);
        }
        // Evaluated as ext:eval() does: in a clean context holding only the parameter variables,
        // with the caller's context item.
        XPathContextMajor evalContext = context.newCleanContext();
        evalContext.setOrigin(preparedExpr);
        // The frame must be open before any parameter is stored, because the slot numbers index
        // into it.
        evalContext.openStackFrame(preparedExpr.stackFrameMap);
        // Argument i is bound to $p{i}: the second argument (index 1) goes to $p1. Registration
        // allows at most ten arguments, so i - 1 never exceeds 8. Any parameter that is not
        // supplied is left unset.
        for (int i = 1; i < arguments.length; i++) {
            int slot = preparedExpr.variables[i - 1].getLocalSlotNumber();
            evalContext.setLocalVariable(slot, arguments[i].iterate().materialize());
        }
        // The caller's focus is passed on, so "." in the compiled expression refers to the
        // caller's context item.
        evalContext.setCurrentIterator(context.getCurrentIterator());
        return SequenceTool.toLazySequence(preparedExpr.expression.iterate(evalContext));
    }

    /**
     * Compile the expression against the static context retained at the call site, with the
     * parameter variables $p1 to $p9 declared
     *
     * @param xpath the XPath expression as a string
     * @return the compiled expression
     * @throws XPathException if the expression has a static error
     */
    protected PreparedExpression prepareExpression(String xpath) throws XPathException {
        RetainedStaticContext rsc = getRetainedStaticContext();
        IndependentContext env = new IndependentContext(rsc.getConfiguration());
        env.setNamespaceResolver(rsc);
        env.setBaseURI(rsc.getStaticBaseUriString());
        PreparedExpression pe = new PreparedExpression();
        pe.variables = new XPathVariable[MAX_PARAMS];
        pe.stackFrameMap = new SlotManager();
        for (int i = 0; i < MAX_PARAMS; i++) {
            // Each variable is declared with an empty namespace, so the expression refers to it as
            // a plain $p1 to $p9, with no prefix.
            pe.variables[i] = env.declareVariable("", "p" + (i + 1));
            pe.stackFrameMap.allocateSlotNumber(pe.variables[i].getVariableQName());
        }
        XPathEvaluator evaluator = new XPathEvaluator(rsc.getConfiguration());
        evaluator.setStaticContext(env);
        pe.expression = evaluator.createExpression(xpath).getInternalExpression();
        // The frame used at evaluation is taken from the static context after compilation, so its
        // slots match those the compiled expression uses.
        pe.stackFrameMap = env.getStackFrameMap();
        return pe;
    }
}
