// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.registry;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.OptionsParameter;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// A set of built-in functions in one namespace: each (name, arity) is registered with the class
// that implements it, and makeFunction instantiates that class.
public abstract class BuiltInFunctionSet implements FunctionLibrary {

    // The registration of one function of one arity.
    public static class Entry {
        public StructuredQName name;
        public int arity;
        public Class<? extends SystemFunction> implementationClass;
        public ItemType itemType;
        public int cardinality;
        public int properties;
        public OptionsParameter optionDetails;
        // How each argument's value is used (for streamability); null where not recorded.
        public OperandUsage[] usage;
    }

    private final Map<String, Entry> functionTable = new HashMap<>();

    public String getNamespace() {
        return "http://www.w3.org/2005/xpath-functions";
    }

    public String getConventionalPrefix() {
        return "fn";
    }

    protected Entry register(String name, int arity, Class<? extends SystemFunction> implementationClass,
                             ItemType itemType, int cardinality, int properties) {
        Entry e = new Entry();
        e.name = new StructuredQName(getConventionalPrefix(), getNamespace(), name);
        e.arity = arity;
        e.implementationClass = implementationClass;
        e.itemType = itemType;
        e.cardinality = cardinality;
        e.properties = properties;
        functionTable.put(name + "#" + arity, e);
        return e;
    }

    private Entry getFunctionDetails(String name, int arity) {
        return functionTable.get(name + "#" + arity);
    }

    // Makes an instance of the function, or returns null if none is registered under this name and arity.
    public SystemFunction makeFunction(String name, int arity) throws XPathException {
        Entry entry = getFunctionDetails(name, arity);
        if (entry == null) {
            return null;
        }
        SystemFunction f;
        try {
            f = entry.implementationClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new XPathException("Failed to instantiate " + entry.implementationClass.getName(), e);
        }
        f.setDetails(entry);
        f.setArity(arity);
        return f;
    }

    private SystemFunction find(SymbolicName.F functionName, StaticContext env) throws XPathException {
        StructuredQName q = functionName.getComponentName();
        if (!getNamespace().equals(q.getURI())) {
            return null;
        }
        SystemFunction f = makeFunction(q.getLocalPart(), functionName.getArity());
        if (f != null && env != null) {
            f.setRetainedStaticContext(env.makeRetainedStaticContext());
        }
        return f;
    }

    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env, List<String> reasons)
            throws XPathException {
        SystemFunction f = find(functionName, env);
        return f == null ? null : f.makeFunctionCall(staticArgs);
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName) {
        StructuredQName q = functionName.getComponentName();
        return getNamespace().equals(q.getURI()) && getFunctionDetails(q.getLocalPart(), functionName.getArity()) != null;
    }

    @Override
    public Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        return find(functionName, staticContext);
    }
}
