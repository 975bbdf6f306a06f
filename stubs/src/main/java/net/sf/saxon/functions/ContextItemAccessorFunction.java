// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.registry.XPath31FunctionSet;

// A function whose zero-argument form reads the context item, equivalent to the one-argument
// form applied to ".".
public abstract class ContextItemAccessorFunction extends SystemFunction {

    // The equivalent call with the context item as an explicit argument.
    public Expression makeContextItemExplicit() {
        SystemFunction f;
        try {
            f = XPath31FunctionSet.getInstance().makeFunction(getFunctionName().getLocalPart(), 1);
        } catch (XPathException e) {
            throw new IllegalStateException(e);
        }
        f.setRetainedStaticContext(getRetainedStaticContext());
        Expression call = f.makeFunctionCall(new ContextItemExpression());
        call.setRetainedStaticContext(getRetainedStaticContext());
        return call;
    }
}
