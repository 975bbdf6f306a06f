package com.welromex.ee.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * The XQuery Update expression "delete node(s) target": each target node that has a parent is
 * marked for deletion.
 */

public class DeleteExpression extends Expression {

    private final Operand targetOp;

    public DeleteExpression(Expression target) {
        targetOp = new Operand(this, target, OperandRole.SAME_FOCUS_ACTION);
    }

    public Expression getTargetExpression() {
        return targetOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(targetOp);
    }

    @Override
    public boolean isUpdatingExpression() {
        return true;
    }

    @Override
    protected int computeCardinality() {
        // An updating expression returns no items, so only the empty sequence is allowed.
        return StaticProperty.ALLOWS_ZERO;
    }

    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // Items are checked one by one. A non-node raises XUTY0007 even if earlier nodes were
        // already added to the update list.
        SequenceIterator iter = getTargetExpression().iterate(context);
        Item item;
        while ((item = iter.next()) != null) {
            if (!(item instanceof NodeInfo)) {
                throw new XPathException("The target of a delete expression must be a sequence of nodes", "XUTY0007");
            }
            // a node without a parent is left as it is
            if (((NodeInfo) item).getParent() != null) {
                ((PendingUpdateListImpl) pul).add(PendingUpdateListImpl.DELETE,
                        PendingUpdateListImpl.mutable((NodeInfo) item), null, null, null, false);
            }
        }
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The copy gets its target copied under the same rebindings, plus the original's static
        // context and location.
        DeleteExpression exp = new DeleteExpression(getTargetExpression().copy(rebindings));
        exp.setRetainedStaticContext(getRetainedStaticContext());
        exp.setLocation(getLocation());
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "delete";
    }
}
