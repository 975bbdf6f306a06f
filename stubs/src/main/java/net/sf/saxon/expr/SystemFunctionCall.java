// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.functions.SystemFunction;

// A call on a built-in (system) function.
public class SystemFunctionCall extends StaticFunctionCall {

    public SystemFunctionCall(SystemFunction target, Expression[] arguments) {
        super(target, arguments);
        // Each argument takes the usage registered for it with the function, where there is one.
        if (target.getDetails() != null && target.getDetails().usage != null) {
            for (int i = 0; i < arguments.length; i++) {
                getOperanda().getOperand(i).setUsage(target.getDetails().usage[i]);
            }
        }
    }

    @Override
    public SystemFunction getTargetFunction() {
        return (SystemFunction) super.getTargetFunction();
    }

    // The function called: for a system function it does not depend on the dynamic context.
    public SystemFunction getTargetFunction(XPathContext context) {
        return getTargetFunction();
    }

    @Override
    public boolean isCallOn(Class<? extends SystemFunction> function) {
        return function.isAssignableFrom(getTargetFunction().getClass());
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        Expression[] args = getArguments();
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].copy(rebindings);
        }
        SystemFunctionCall call = new SystemFunctionCall(getTargetFunction(), args);
        ExpressionTool.copyLocationInfo(this, call);
        return call;
    }
}
