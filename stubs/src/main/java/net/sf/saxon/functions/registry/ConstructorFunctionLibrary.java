// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.registry;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.hof.AtomicConstructorFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaType;

import java.util.List;

// The constructor functions of the atomic types known to the configuration, e.g. xs:date($s).
public class ConstructorFunctionLibrary implements FunctionLibrary {

    private final Configuration config;

    public ConstructorFunctionLibrary(Configuration config) {
        this.config = config;
    }

    private AtomicType findType(SymbolicName.F functionName) {
        if (functionName.getArity() != 1) {
            return null;
        }
        StructuredQName name = functionName.getComponentName();
        SchemaType type = config.getSchemaType(name);
        return type instanceof AtomicType ? (AtomicType) type : null;
    }

    // Compiling the call into a cast expression is compiler work not done in the stand-in.
    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env, List<String> reasons)
            throws XPathException {
        if (findType(functionName) == null) {
            return null;
        }
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName) {
        return findType(functionName) != null;
    }

    @Override
    public Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        AtomicType type = findType(functionName);
        return type == null ? null : new AtomicConstructorFunction(type, staticContext.getNamespaceResolver());
    }
}
