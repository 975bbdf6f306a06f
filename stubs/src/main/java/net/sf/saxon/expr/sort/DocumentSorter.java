// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

import java.util.ArrayList;
import java.util.List;

/** Puts the nodes of its operand into document order, removing duplicates. */
public class DocumentSorter extends UnaryExpression {

    public DocumentSorter(Expression base) {
        super(base);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        DocumentSorter d = new DocumentSorter(getBaseExpression().copy(rebindings));
        d.setLocation(getLocation());
        d.setRetainedStaticContext(getRetainedStaticContext());
        return d;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> nodes = new ArrayList<>();
        SequenceIterator base = getBaseExpression().iterate(context);
        Item item;
        while ((item = base.next()) != null) {
            nodes.add(item);
        }
        GlobalOrderComparer comparer = GlobalOrderComparer.getInstance();
        nodes.sort(comparer::compare);
        List<Item> result = new ArrayList<>(nodes.size());
        for (Item n : nodes) {
            if (result.isEmpty() || comparer.compare(result.get(result.size() - 1), n) != 0) {
                result.add(n);
            }
        }
        return new ListIterator<>(result);
    }

    @Override
    public String getExpressionName() {
        return "docOrder";
    }
}
