// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

// "for $x in SEQ return ACTION": the action is evaluated once for each item, with the item in
// the variable's slot, and the results are concatenated.
public class ForExpression extends Assignation {

    // The action is evaluated once for each item of the sequence.
    public ForExpression() {
        getActionOp().setOperandRole(new OperandRole(OperandRole.HIGHER_ORDER, OperandUsage.TRANSMISSION));
    }

    @Override
    public ItemType getItemType() {
        return getAction().getItemType();
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SequenceIterator base = getSequence().iterate(context);
        int slot = getLocalSlotNumber();
        Expression action = getAction();
        return new MappingIterator(base, item -> {
            context.setLocalVariable(slot, item);
            return action.iterate(context);
        });
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        ForExpression f = new ForExpression();
        copyBindingTo(f);
        f.setSequence(getSequence().copy(rebindings));
        Expression action = getAction().copy(rebindings);
        ExpressionTool.rebindVariableReferences(action, this, f);
        f.setAction(action);
        return f;
    }

    @Override
    public String getExpressionName() {
        return "for";
    }

    @Override
    public String getStreamerName() {
        return "ForExpression";
    }
}
