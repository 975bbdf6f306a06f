// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/** A pattern that matches every node selected by an expression. */
public class NodeSetPattern extends Pattern {

    private Expression selectionExpression;

    public NodeSetPattern(Expression exp) {
        this.selectionExpression = exp;
    }

    public Expression getSelectionExpression() {
        return selectionExpression;
    }

    @Override
    public boolean matches(Item item, XPathContext context) throws XPathException {
        SequenceIterator iter = selectionExpression.iterate(context);
        Item next;
        while ((next = iter.next()) != null) {
            if (next.equals(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ItemType getItemType() {
        return selectionExpression.getItemType();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NodeSetPattern && ((NodeSetPattern) other).selectionExpression.equals(selectionExpression);
    }

    @Override
    public int hashCode() {
        return 0x73108728 ^ selectionExpression.hashCode();
    }
}
