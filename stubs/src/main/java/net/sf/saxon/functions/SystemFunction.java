// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

// A built-in function of a given arity, made by a BuiltInFunctionSet from its registered entry.
public abstract class SystemFunction extends AbstractFunction implements Callable {

    private int arity;
    private BuiltInFunctionSet.Entry details;
    private RetainedStaticContext retainedStaticContext;

    // Makes a call on the standard (XPath or XSLT) function of this local name, or null if none.
    public static Expression makeCall(String name, RetainedStaticContext rsc, Expression... arguments) {
        SystemFunction f;
        try {
            f = XPath31FunctionSet.getInstance().makeFunction(name, arguments.length);
            if (f == null) {
                f = XSLT30FunctionSet.getInstance().makeFunction(name, arguments.length);
            }
        } catch (XPathException e) {
            return null;
        }
        if (f == null) {
            return null;
        }
        f.setRetainedStaticContext(rsc);
        Expression call = f.makeFunctionCall(arguments);
        call.setRetainedStaticContext(rsc);
        return call;
    }

    // Calls a function item with already-evaluated arguments.
    public static Sequence dynamicCall(Function f, XPathContext context, Sequence[] args) throws XPathException {
        return f.call(context, args);
    }

    @Override
    public abstract Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;

    public Expression makeFunctionCall(Expression... arguments) {
        Expression call = new SystemFunctionCall(this, arguments);
        call.setRetainedStaticContext(getRetainedStaticContext());
        return call;
    }

    // The name of the byte-code compiler for calls on this function, or null if there is none.
    public String getCompilerName() {
        return null;
    }

    // The name of the streaming implementation of this function, or null if there is none.
    public String getStreamerName() {
        return null;
    }

    public int getSpecialProperties(Expression[] arguments) {
        return details == null ? 0 : details.properties;
    }

    @Override
    public int getArity() {
        return arity;
    }

    public void setArity(int arity) {
        this.arity = arity;
    }

    public BuiltInFunctionSet.Entry getDetails() {
        return details;
    }

    public void setDetails(BuiltInFunctionSet.Entry details) {
        this.details = details;
    }

    @Override
    public StructuredQName getFunctionName() {
        return details == null ? null : details.name;
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        this.retainedStaticContext = rsc;
    }

    public String getStaticBaseUriString() {
        return retainedStaticContext == null ? null : retainedStaticContext.getStaticBaseUriString();
    }
}
