// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.StructuredQName;

// A call on an integrated extension function (one defined by an ExtensionFunctionDefinition).
public class IntegratedFunctionCall extends Expression {

    private final StructuredQName name;
    private final ExtensionFunctionCall function;

    public IntegratedFunctionCall(StructuredQName name, ExtensionFunctionCall function) {
        this.name = name;
        this.function = function;
    }

    public ExtensionFunctionCall getFunction() {
        return function;
    }
}
