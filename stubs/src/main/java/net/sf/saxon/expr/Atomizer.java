// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.expr.parser.RoleDiagnostic;

// Atomizes the items of its operand.
public final class Atomizer extends UnaryExpression {

    private final RoleDiagnostic role;

    private Atomizer(Expression sequence, RoleDiagnostic role) {
        super(sequence);
        this.role = role;
    }

    public static Expression makeAtomizer(Expression sequence, RoleDiagnostic role) {
        // This stub always wraps the operand, whereas Saxon returns an atomic literal operand
        // unchanged.
        return new Atomizer(sequence, role);
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return new MappingIterator(getBaseExpression().iterate(context), item -> item.atomize().iterate());
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new Atomizer(getBaseExpression().copy(rebindings), role);
    }

    @Override
    public String getExpressionName() {
        return "data";
    }

    @Override
    public String getStreamerName() {
        return "Atomizer";
    }
}
