// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.SymbolicName;

import java.util.List;

// The user-defined functions of an executable. In the stand-in nothing adds functions to it,
// so it binds nothing.
public class ExecutableFunctionLibrary implements FunctionLibrary {

    private final Configuration config;

    public ExecutableFunctionLibrary(Configuration config) {
        this.config = config;
    }

    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env, List<String> reasons) {
        return null;
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName) {
        return false;
    }

    @Override
    public Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
        return null;
    }
}
