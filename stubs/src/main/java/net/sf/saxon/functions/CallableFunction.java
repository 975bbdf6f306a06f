// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;

// An anonymous function item whose body is a Callable.
public class CallableFunction extends AbstractFunction {

    private final int arity;
    private final Callable callable;
    private final FunctionItemType type;

    public CallableFunction(int arity, Callable callable, FunctionItemType type) {
        this.arity = arity;
        this.callable = callable;
        this.type = type;
    }

    @Override
    public FunctionItemType getFunctionItemType() {
        return type;
    }

    @Override
    public StructuredQName getFunctionName() {
        return null;
    }

    @Override
    public int getArity() {
        return arity;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        return callable.call(context, args);
    }
}
