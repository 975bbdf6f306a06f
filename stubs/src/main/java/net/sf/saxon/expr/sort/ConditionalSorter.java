// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

import java.util.Arrays;

/** Sorts into document order only when a condition holds; otherwise the unsorted sequence is used. */
public class ConditionalSorter extends Expression {

    private final Operand conditionOp;
    private final Operand sorterOp;

    public ConditionalSorter(Expression condition, DocumentSorter sorter) {
        conditionOp = new Operand(this, condition, OperandRole.SAME_FOCUS_ACTION);
        sorterOp = new Operand(this, sorter, OperandRole.SAME_FOCUS_ACTION);
        adoptChildExpression(condition);
        adoptChildExpression(sorter);
    }

    public Expression getCondition() {
        return conditionOp.getChildExpression();
    }

    public DocumentSorter getDocumentSorter() {
        return (DocumentSorter) sorterOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return Arrays.asList(conditionOp, sorterOp);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        ConditionalSorter c = new ConditionalSorter(getCondition().copy(rebindings),
                (DocumentSorter) getDocumentSorter().copy(rebindings));
        c.setLocation(getLocation());
        c.setRetainedStaticContext(getRetainedStaticContext());
        return c;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        if (getCondition().effectiveBooleanValue(context)) {
            return getDocumentSorter().iterate(context);
        } else {
            return getDocumentSorter().getBaseExpression().iterate(context);
        }
    }

    @Override
    public String getExpressionName() {
        return "conditionalSort";
    }
}
