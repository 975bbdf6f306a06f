// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.hof;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ComponentInvocation;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.trans.SymbolicName;

// A reference to a user-defined function (e.g. my:f#2) yielding the function item; its target
// is bound when the package is linked.
public class UserFunctionReference extends Expression implements ComponentInvocation {

    private final SymbolicName functionName;
    private UserFunction function;

    public UserFunctionReference(SymbolicName functionName) {
        this.functionName = functionName;
    }

    public void setFunction(UserFunction function) {
        this.function = function;
    }

    @Override
    public SymbolicName getSymbolicName() {
        return functionName;
    }

    // The component of the bound function, or null before it is bound.
    public Component getFixedTarget() {
        return function == null ? null : function.getDeclaringComponent();
    }
}
