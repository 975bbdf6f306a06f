// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

import java.util.List;

// A source of functions: binds static calls and supplies function items, by name and arity.
public interface FunctionLibrary {

    // Returns a call on the function, or null if this library has no such function (reasons
    // for a failed match may be added to the list).
    Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env, List<String> reasons)
            throws XPathException;

    // True if this library has the function of this name and arity.
    boolean isAvailable(SymbolicName.F functionName);

    // Returns the function as an item, or null if this library has no such function.
    Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException;
}
