// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

// A call on a function that is known statically.
public class StaticFunctionCall extends FunctionCall {

    private final Function target;

    public StaticFunctionCall(Function target, Expression[] arguments) {
        this.target = target;
        setOperanda(arguments, OperandRole.SAME_FOCUS_ACTION);
    }

    public Function getTargetFunction() {
        return target;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD | EVALUATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return target.call(context, evaluateArguments(context)).iterate();
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        return target.call(context, evaluateArguments(context)).head();
    }

    // Two calls are equal when they call the same function with equal arguments.
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StaticFunctionCall)
                || !((StaticFunctionCall) other).target.getFunctionName().equals(target.getFunctionName())
                || ((StaticFunctionCall) other).getArity() != getArity()) {
            return false;
        }
        for (int i = 0; i < getArity(); i++) {
            if (!getArg(i).isEqual(((StaticFunctionCall) other).getArg(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected int computeHashCode() {
        int h = target.getFunctionName().hashCode();
        for (int i = 0; i < getArity(); i++) {
            h = h * 31 + getArg(i).hashCode();
        }
        return h;
    }

    @Override
    public String toShortString() {
        return target.getFunctionName().getDisplayName() + "(...)";
    }

    @Override
    public String getExpressionName() {
        return "staticFunctionCall";
    }
}
