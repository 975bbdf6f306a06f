// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.registry;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

import java.util.List;

// A function library for one namespace whose implementing class is loaded by name on first use.
public class OnDemandFunctionSet implements FunctionLibrary {

    private final Configuration config;
    private final String namespace;
    private final String libraryClass;
    private FunctionLibrary library;

    public OnDemandFunctionSet(Configuration config, String namespace, String libraryClass) {
        this.config = config;
        this.namespace = namespace;
        this.libraryClass = libraryClass;
    }

    // Loads the library: a static getInstance() if the class has one, else its no-argument constructor.
    private boolean load(SymbolicName.F functionName) throws XPathException {
        if (!namespace.equals(functionName.getComponentName().getURI())) {
            return false;
        }
        if (library == null) {
            try {
                Class<?> c = Class.forName(libraryClass);
                try {
                    library = (FunctionLibrary) c.getMethod("getInstance").invoke(null);
                } catch (NoSuchMethodException e) {
                    library = (FunctionLibrary) c.getDeclaredConstructor().newInstance();
                }
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new XPathException("Failed to load function library " + libraryClass + ": " + e);
            }
        }
        return true;
    }

    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env, List<String> reasons)
            throws XPathException {
        return load(functionName) ? library.bind(functionName, staticArgs, env, reasons) : null;
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName) {
        try {
            return load(functionName) && library.isAvailable(functionName);
        } catch (XPathException e) {
            return false;
        }
    }

    @Override
    public Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        return load(functionName) ? library.getFunctionItem(functionName, staticContext) : null;
    }
}
