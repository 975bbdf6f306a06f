// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

import java.util.ArrayList;
import java.util.TreeSet;

// "union", "intersect" and "except" of node sequences; the result is in document order
// without duplicates.
public class VennExpression extends BinaryExpression {

    public VennExpression(Expression p1, int op, Expression p2) {
        super(p1, op, p2);
    }

    @Override
    protected OperandRole getOperandRole(int arg) {
        return OperandRole.SAME_FOCUS_ACTION;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Both operands are read in full before they are combined, unlike the engine, which merges
        // the two sorted node streams lazily.
        TreeSet<NodeInfo> left = collect(getLhsExpression(), context);
        TreeSet<NodeInfo> right = collect(getRhsExpression(), context);
        if (operator == Token.UNION) {
            left.addAll(right);
        } else if (operator == Token.INTERSECT) {
            left.retainAll(right);
        } else if (operator == Token.EXCEPT) {
            left.removeAll(right);
        } else {
            throw new IllegalStateException("Unknown operator " + operator);
        }
        return new ListIterator.OfNodes(new ArrayList<>(left));
    }

    private TreeSet<NodeInfo> collect(Expression exp, XPathContext context) throws XPathException {
        TreeSet<NodeInfo> set = new TreeSet<>(NodeInfo::compareOrder);
        SequenceIterator iter = exp.iterate(context);
        Item item;
        while ((item = iter.next()) != null) {
            if (!(item instanceof NodeInfo)) {
                throw new XPathException("Operands of " + Token.tokens[operator] + " must be nodes", "XPTY0004", getLocation());
            }
            set.add((NodeInfo) item);
        }
        return set;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        VennExpression v = new VennExpression(getLhsExpression().copy(rebindings), operator, getRhsExpression().copy(rebindings));
        v.setRetainedStaticContext(getRetainedStaticContext());
        v.setLocation(getLocation());
        return v;
    }

    @Override
    public String getExpressionName() {
        return operator == Token.UNION ? "union" : operator == Token.INTERSECT ? "intersect" : "except";
    }

    @Override
    public String getStreamerName() {
        return "VennExpression";
    }
}
