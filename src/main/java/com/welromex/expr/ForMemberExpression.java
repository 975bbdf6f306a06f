package com.welromex.expr;

import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;

/**
 * A "for member" expression: "for member $x in ARRAY return ACTION". The action is evaluated
 * once for each member of the array, with the member (a sequence) bound to the range variable,
 * and the results are concatenated.
 */
public class ForMemberExpression extends ForExpression {

    /**
     * Iterate over the results: the sequence is evaluated to a single array (an empty sequence
     * gives an empty result), and each member in turn is placed in the variable's slot before the
     * action is evaluated.
     */
    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The sequence is evaluated as a single item. An empty result gives an empty result for
        // the whole expression.
        Item value = getSequence().evaluateItem(context);
        if (value == null) {
            return EmptyIterator.emptyIterator();
        }
        // Any item other than an array is a type error, XPTY0004.
        if (!(value instanceof ArrayItem)) {
            throw new XPathException("The expression in a 'for member' clause must deliver an array",
                                     "XPTY0004", getLocation());
        }
        ArrayItem array = (ArrayItem) value;
        // The member iterator is created once and is advanced lazily by the iterator returned
        // below.
        Iterator<GroundedValue> members = array.members().iterator();
        int slot = getLocalSlotNumber();
        Expression action = getAction();
        return new SequenceIterator() {
            private SequenceIterator current = EmptyIterator.emptyIterator();

            @Override
            public Item next() throws XPathException {
                // The loop skips members whose action yields nothing, so an empty member result
                // does not end the iteration. Null is returned only after the last member's
                // results are used up.
                while (true) {
                    Item item = current.next();
                    if (item != null) {
                        return item;
                    }
                    if (!members.hasNext()) {
                        return null;
                    }
                    // The slot is overwritten only after the previous action iterator has been
                    // drained. Each member's results are therefore computed with that member
                    // bound.
                    context.setLocalVariable(slot, members.next());
                    current = action.iterate(context);
                }
            }
        };
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        ForMemberExpression f = new ForMemberExpression();
        copyBindingTo(f);
        f.setSequence(getSequence().copy(rebindings));
        Expression action = getAction().copy(rebindings);
        // References in the copied action are rebound from this expression to the copy. Without
        // this, the copy's action would still refer to the original binding.
        ExpressionTool.rebindVariableReferences(action, this, f);
        f.setAction(action);
        return f;
    }

    /**
     * The name used for this expression in export files, where the package loader reads it back
     * as "forMember"
     */
    @Override
    public String getExpressionName() {
        return "forMember";
    }

    /**
     * Export the expression with the attributes and children that the package loader reads back:
     * the variable name, its slot, then the sequence and the action.
     */
    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("forMember", this);
        out.emitAttribute("var", getVariableQName().getEQName());
        // The slot is written as a decimal string, such as "3".
        out.emitAttribute("slot", "" + getLocalSlotNumber());
        // The sequence is written before the action, in the order in which the loader reads them
        // back.
        getSequence().export(out);
        getAction().export(out);
        out.endElement();
    }
}
