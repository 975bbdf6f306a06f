// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;

// A function item coerced to a required function type (function coercion): it has the
// required type and calls the target (conversion of arguments and result is not done in the stand-in).
public class CoercedFunction extends AbstractFunction {

    private final Function targetFunction;
    private final SpecificFunctionType requiredType;

    public CoercedFunction(Function targetFunction, SpecificFunctionType requiredType) throws XPathException {
        if (targetFunction.getArity() != requiredType.getArity()) {
            throw new XPathException("Cannot coerce a function with arity " + targetFunction.getArity()
                                             + " to the type " + requiredType, "XPTY0004");
        }
        this.targetFunction = targetFunction;
        this.requiredType = requiredType;
    }

    public static CoercedFunction coerce(Function suppliedFunction, SpecificFunctionType requiredType,
                                         RoleDiagnostic role) throws XPathException {
        if (suppliedFunction.getArity() != requiredType.getArity()) {
            throw new XPathException(role.getMessage() + ": the supplied function has arity "
                                             + suppliedFunction.getArity() + ", but " + requiredType.getArity()
                                             + " is required", "XPTY0004");
        }
        return new CoercedFunction(suppliedFunction, requiredType);
    }

    @Override
    public FunctionItemType getFunctionItemType() {
        return requiredType;
    }

    @Override
    public StructuredQName getFunctionName() {
        return targetFunction.getFunctionName();
    }

    @Override
    public int getArity() {
        return targetFunction.getArity();
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        return targetFunction.call(context, args);
    }
}
