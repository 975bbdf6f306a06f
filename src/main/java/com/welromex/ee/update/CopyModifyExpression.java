package com.welromex.ee.update;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * The XQuery Update transform expression "copy $x := ... modify U return R" (also used for the
 * XSLT modify extension instruction). The copies are bound by the enclosing let expressions; this expression
 * evaluates the updates of the modify clause, which may only touch the copies, applies them,
 * and then returns the value of the return clause.
 */

public class CopyModifyExpression extends Expression {

    private final Operand modifyOp;
    private final Operand returnOp;
    /**
     * Optional: when it is null, the check that updates touch only the copies is skipped.
     */
    private Operand copyBindingsOp;
    private final int revalidationMode;

    public CopyModifyExpression(Expression modify, Expression returnExpr, int revalidationMode) {
        modifyOp = new Operand(this, modify, OperandRole.SAME_FOCUS_ACTION);
        returnOp = new Operand(this, returnExpr, OperandRole.SAME_FOCUS_ACTION);
        this.revalidationMode = revalidationMode;
    }

    /**
     * Set the expression giving the copies made by the copy clauses
     *
     * @param bindings the references to the copy variables
     */

    public void setCopyBindings(Expression bindings) {
        copyBindingsOp = new Operand(this, bindings, OperandRole.SAME_FOCUS_ACTION);
    }

    @Override
    public Iterable<Operand> operands() {
        // The copy bindings are listed only when they are set.
        return copyBindingsOp == null ? operandList(modifyOp, returnOp) : operandList(modifyOp, returnOp, copyBindingsOp);
    }

    /**
     * A transform expression is not itself updating: its updates are applied to its own copies
     */

    @Override
    public boolean isUpdatingExpression() {
        // A transform expression may be used where updating expressions are not allowed, since its
        // updates are confined to its own copies.
        return false;
    }

    @Override
    public ItemType getItemType() {
        // The type and cardinality are those of the return clause, because that is what is
        // returned.
        return returnOp.getChildExpression().getItemType();
    }

    @Override
    protected int computeCardinality() {
        return returnOp.getChildExpression().getCardinality();
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // A fresh pending update list is made for each evaluation, so repeated evaluations do not
        // share updates.
        PendingUpdateListImpl pul = new PendingUpdateListImpl(context.getConfiguration());
        // The updates are only collected here; nothing is changed until apply.
        modifyOp.getChildExpression().evaluatePendingUpdates(context, pul);
        if (copyBindingsOp != null) {
            Set<NodeInfo> copies = new HashSet<>();
            SequenceIterator iter = copyBindingsOp.getChildExpression().iterate(context);
            Item item;
            while ((item = iter.next()) != null) {
                // Each copy binding is cast to a node, so a non-node item fails here. Only the
                // roots are kept, since updates are compared by tree.
                copies.add(((NodeInfo) item).getRoot());
            }
            // Every tree the updates touch must be one of the copies. Otherwise XUDY0014 is raised
            // before any update is applied.
            for (NodeInfo root : pul.getAffectedTrees()) {
                if (!copies.contains(root)) {
                    throw new XPathException("The modify clause updates a node that was not created by the copy clause", "XUDY0014");
                }
            }
        }
        // Updates are applied before the return clause is evaluated, so the return clause sees the
        // modified copies.
        pul.apply(context, revalidationMode);
        return returnOp.getChildExpression().iterate(context);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        CopyModifyExpression exp = new CopyModifyExpression(modifyOp.getChildExpression().copy(rebindings),
                returnOp.getChildExpression().copy(rebindings), revalidationMode);
        if (copyBindingsOp != null) {
            exp.setCopyBindings(copyBindingsOp.getChildExpression().copy(rebindings));
        }
        exp.setRetainedStaticContext(getRetainedStaticContext());
        exp.setLocation(getLocation());
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "modify";
    }
}
