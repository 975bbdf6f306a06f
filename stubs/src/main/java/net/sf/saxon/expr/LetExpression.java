// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.parser.Evaluator;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

// "let $x := SEQ return ACTION": the value of SEQ is computed and put in the variable's slot
// before the action is evaluated.
public class LetExpression extends Assignation {

    private Evaluator evaluator = null;
    private boolean needsEagerEvaluation = false;
    private boolean needsLazyEvaluation = false;

    public LetExpression() {
    }

    // How the value is computed, once the optimizer has chosen; null if no choice has been made.
    public Evaluator getEvaluator() {
        // Nothing in this stub sets it, so it is always null.
        return evaluator;
    }

    public void setNeedsEagerEvaluation(boolean req) {
        this.needsEagerEvaluation = req;
    }

    public boolean isNeedsLazyEvaluation() {
        return needsLazyEvaluation;
    }

    // The number of references to the variable in the action.
    public int getNominalReferenceCount() {
        return countReferences(getAction());
    }

    private int countReferences(Expression exp) {
        int n = exp instanceof VariableReference && ((VariableReference) exp).getBinding() == this ? 1 : 0;
        for (Operand o : exp.operands()) {
            n += countReferences(o.getChildExpression());
        }
        return n;
    }

    // The value of the bound sequence.
    public Sequence eval(XPathContext context) throws XPathException {
        // The value is always computed in full here, whatever the flags say; Saxon may evaluate it
        // lazily.
        return getSequence().iterate(context).materialize();
    }

    @Override
    public ItemType getItemType() {
        return getAction().getItemType();
    }

    @Override
    protected int computeCardinality() {
        return getAction().getCardinality();
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD | ITERATE_METHOD | PROCESS_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        context.setLocalVariable(getLocalSlotNumber(), eval(context));
        return getAction().evaluateItem(context);
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        context.setLocalVariable(getLocalSlotNumber(), eval(context));
        return getAction().iterate(context);
    }

    @Override
    public void process(Outputter output, XPathContext context) throws XPathException {
        context.setLocalVariable(getLocalSlotNumber(), eval(context));
        getAction().process(output, context);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        LetExpression let = new LetExpression();
        copyBindingTo(let);
        let.evaluator = evaluator;
        let.needsEagerEvaluation = needsEagerEvaluation;
        let.needsLazyEvaluation = needsLazyEvaluation;
        let.setSequence(getSequence().copy(rebindings));
        Expression action = getAction().copy(rebindings);
        ExpressionTool.rebindVariableReferences(action, this, let);
        let.setAction(action);
        return let;
    }

    @Override
    public String getExpressionName() {
        return "let";
    }
}
