// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

import java.util.ArrayList;
import java.util.List;

// A list of function libraries searched in order; the first that knows the function wins.
public class FunctionLibraryList implements FunctionLibrary {

    private final List<FunctionLibrary> libraryList = new ArrayList<>();

    public int addFunctionLibrary(FunctionLibrary lib) {
        libraryList.add(lib);
        return libraryList.size() - 1;
    }

    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env, List<String> reasons)
            throws XPathException {
        for (FunctionLibrary lib : libraryList) {
            if (lib != null) {
                Expression e = lib.bind(functionName, staticArgs, env, reasons);
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName) {
        for (FunctionLibrary lib : libraryList) {
            if (lib != null && lib.isAvailable(functionName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        for (FunctionLibrary lib : libraryList) {
            if (lib != null) {
                Function f = lib.getFunctionItem(functionName, staticContext);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
