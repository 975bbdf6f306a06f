// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.expr.parser.RoleDiagnostic;

// Atomizes an operand that must yield at most one atomic value.
public final class SingletonAtomizer extends UnaryExpression {

    private final boolean allowEmpty;
    private final RoleDiagnostic role;

    public SingletonAtomizer(Expression sequence, RoleDiagnostic role, boolean allowEmpty) {
        super(sequence);
        this.allowEmpty = allowEmpty;
        this.role = role;
    }

    public boolean isAllowEmpty() {
        return allowEmpty;
    }

    public RoleDiagnostic getRole() {
        return role;
    }

    @Override
    protected int computeCardinality() {
        return allowEmpty ? StaticProperty.ALLOWS_ZERO_OR_ONE : StaticProperty.EXACTLY_ONE;
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    @Override
    public AtomicValue evaluateItem(XPathContext context) throws XPathException {
        AtomicValue result = null;
        SequenceIterator iter = getBaseExpression().iterate(context);
        Item item;
        while ((item = iter.next()) != null) {
            for (AtomicValue a : item.atomize()) {
                if (result != null) {
                    throw new XPathException("A sequence of more than one item is not allowed as the "
                                             + role.getMessage(), role.getErrorCode(), getLocation());
                }
                result = a;
            }
        }
        if (result == null && !allowEmpty) {
            throw new XPathException("An empty sequence is not allowed as the " + role.getMessage(),
                                     role.getErrorCode(), getLocation());
        }
        return result;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new SingletonAtomizer(getBaseExpression().copy(rebindings), role, allowEmpty);
    }

    @Override
    public String getExpressionName() {
        return "atomizeSingleton";
    }

    @Override
    public String getStreamerName() {
        return "SingletonAtomizer";
    }
}
