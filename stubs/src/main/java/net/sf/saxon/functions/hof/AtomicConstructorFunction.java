// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;

// The constructor function of an atomic type, as a function item (arity 1).
public class AtomicConstructorFunction extends AbstractFunction {

    private final AtomicType targetType;
    private final NamespaceResolver nsResolver;

    public AtomicConstructorFunction(AtomicType targetType, NamespaceResolver resolver) {
        this.targetType = targetType;
        this.nsResolver = resolver;
    }

    @Override
    public int getArity() {
        return 1;
    }

    @Override
    public StructuredQName getFunctionName() {
        return targetType.getStructuredQName();
    }

    // Casting is the type system's work; not done in the stand-in.
    @Override
    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
