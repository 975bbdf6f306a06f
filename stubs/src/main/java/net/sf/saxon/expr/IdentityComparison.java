// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.BooleanValue;

// The node comparison "is" (and the document-order comparisons "<<" and ">>").
public final class IdentityComparison extends BinaryExpression {

    private boolean generateIdEmulation = false;

    public IdentityComparison(Expression p1, int op, Expression p2) {
        super(p1, op, p2);
    }

    // When set, two empty operands compare equal, as generate-id() of both would be "".
    public void setGenerateIdEmulation(boolean emulation) {
        this.generateIdEmulation = emulation;
    }

    @Override
    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        NodeInfo n0 = (NodeInfo) getLhsExpression().evaluateItem(context);
        NodeInfo n1 = (NodeInfo) getRhsExpression().evaluateItem(context);
        if (n0 == null || n1 == null) {
            return generateIdEmulation ? BooleanValue.get(n0 == n1) : null;
        }
        if (operator == Token.IS) {
            return BooleanValue.get(n0.equals(n1));
        }
        // Here "<<" and ">>" throw; Saxon compares the two nodes by document order.
        throw new UnsupportedOperationException("not in the stand-in: document order comparison");
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        IdentityComparison ic = new IdentityComparison(getLhsExpression().copy(rebindings), operator, getRhsExpression().copy(rebindings));
        ic.generateIdEmulation = generateIdEmulation;
        ic.setRetainedStaticContext(getRetainedStaticContext());
        ic.setLocation(getLocation());
        return ic;
    }

    @Override
    public String getExpressionName() {
        return "nodeComparison";
    }
}
