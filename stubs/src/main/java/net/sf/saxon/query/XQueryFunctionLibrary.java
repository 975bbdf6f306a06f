// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.query;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// The functions declared in the modules of a query, by name and arity.
public class XQueryFunctionLibrary {

    private final Map<SymbolicName, XQueryFunction> functions = new LinkedHashMap<>();

    public void declareFunction(XQueryFunction function) throws XPathException {
        SymbolicName key = new SymbolicName.F(function.getFunctionName(), function.getNumberOfArguments());
        XQueryFunction existing = functions.get(key);
        if (existing != null && existing != function) {
            throw new XPathException("Duplicate definition of function " + function.getFunctionName().getDisplayName()
                                             + "#" + function.getNumberOfArguments(), "XQST0034");
        }
        functions.put(key, function);
    }

    public Iterator<XQueryFunction> getFunctionDefinitions() {
        return functions.values().iterator();
    }
}
