// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.Evaluator;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

// A call on a user-defined (stylesheet or query) function. A binding slot of -1 means the
// target is fixed at compile time; otherwise it is found through the current component.
public class UserFunctionCall extends FunctionCall {

    private final StructuredQName name;
    private UserFunction function;
    private int bindingSlot = -1;
    private Evaluator[] argumentEvaluators = null;
    private boolean tailCall = false;
    private boolean beingInlined = false;

    public UserFunctionCall(StructuredQName name, Expression[] arguments) {
        this.name = name;
        setOperanda(arguments, OperandRole.SAME_FOCUS_ACTION);
    }

    public UserFunction getFunction() {
        return function;
    }

    public void setFunction(UserFunction function) {
        this.function = function;
    }

    public StructuredQName getFunctionName() {
        return name;
    }

    public String getDisplayName() {
        return name.getDisplayName();
    }

    public UserFunction getTargetFunction(XPathContext context) {
        return (UserFunction) getTargetComponent(context).getActor();
    }

    public boolean isBeingInlined() {
        return beingInlined;
    }

    public void setBeingInlined(boolean inlined) {
        this.beingInlined = inlined;
    }

    public int getBindingSlot() {
        return bindingSlot;
    }

    // True if this call is a tail call on the function that contains it.
    public boolean isRecursiveTailCall() {
        return tailCall;
    }

    public Evaluator[] getArgumentEvaluators() {
        return argumentEvaluators;
    }

    // Chooses how each argument is evaluated: here, always eagerly.
    public void allocateArgumentEvaluators() {
        argumentEvaluators = new Evaluator[getArity()];
        java.util.Arrays.fill(argumentEvaluators, Evaluator.EAGER_SEQUENCE);
    }

    public Component getTargetComponent(XPathContext context) {
        // This stub has no setter for bindingSlot, so it stays -1 and the target always comes from
        // the function's declaring component.
        if (bindingSlot >= 0) {
            return context.getTargetComponent(bindingSlot);
        }
        return function.getDeclaringComponent();
    }

    public Sequence[] evaluateArguments(XPathContext context, boolean streamed) throws XPathException {
        Sequence[] actuals = new Sequence[getArity()];
        for (int i = 0; i < actuals.length; i++) {
            actuals[i] = argumentEvaluators == null
                    ? getArg(i).iterate(context).materialize()
                    : argumentEvaluators[i].evaluate(getArg(i), context);
        }
        return actuals;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD | EVALUATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return callFunction(context).iterate();
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        return callFunction(context).head();
    }

    private Sequence callFunction(XPathContext context) throws XPathException {
        Sequence[] args = evaluateArguments(context, false);
        Component target = getTargetComponent(context);
        UserFunction fn = getTargetFunction(context);
        XPathContextMajor c2 = context.newCleanContext();
        c2.setCurrentComponent(target);
        return fn.call(c2, args);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        Expression[] args = getArguments();
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].copy(rebindings);
        }
        UserFunctionCall call = new UserFunctionCall(name, args);
        call.function = function;
        call.bindingSlot = bindingSlot;
        call.tailCall = tailCall;
        ExpressionTool.copyLocationInfo(this, call);
        return call;
    }

    @Override
    public String getExpressionName() {
        return "userFunctionCall";
    }

    @Override
    public String toShortString() {
        return name.getDisplayName() + "(...)";
    }
}
