// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;

// Checks at run time that the operand's value has the required cardinality.
public final class CardinalityChecker extends UnaryExpression {

    private final int requiredCardinality;
    private final RoleDiagnostic role;

    private CardinalityChecker(Expression sequence, int cardinality, RoleDiagnostic role) {
        super(sequence);
        this.requiredCardinality = cardinality;
        this.role = role;
    }

    public static Expression makeCardinalityChecker(Expression sequence, int cardinality, RoleDiagnostic role) {
        if (Cardinality.subsumes(cardinality, sequence.getCardinality())) {
            return sequence;
        }
        return new CardinalityChecker(sequence, cardinality, role);
    }

    public int getRequiredCardinality() {
        return requiredCardinality;
    }

    public RoleDiagnostic getRoleLocator() {
        return role;
    }

    @Override
    protected int computeCardinality() {
        return requiredCardinality & getBaseExpression().getCardinality();
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return new CardinalityCheckingIterator(getBaseExpression().iterate(context), requiredCardinality, role, getLocation());
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new CardinalityChecker(getBaseExpression().copy(rebindings), requiredCardinality, role);
    }

    // A short description of the first items of a sequence, for error messages.
    public static String depictSequenceStart(SequenceIterator seq, int max) throws XPathException {
        StringBuilder sb = new StringBuilder(" (");
        int count = 0;
        Item next;
        while ((next = seq.next()) != null) {
            if (count++ > 0) {
                sb.append(", ");
            }
            if (count > max) {
                sb.append("...");
                break;
            }
            sb.append(next.getStringValue());
        }
        sb.append(')');
        return sb.toString();
    }

    @Override
    public String getExpressionName() {
        return "CheckCardinality";
    }

    @Override
    public String getStreamerName() {
        return "CardinalityChecker";
    }
}
