// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.NodeInfo;

// Checks that the result of a path step is either all nodes or all non-nodes.
public class HomogeneityChecker extends UnaryExpression {

    public HomogeneityChecker(Expression base) {
        super(base);
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SequenceIterator base = getBaseExpression().iterate(context);
        boolean[] state = new boolean[2]; // seen nodes, seen non-nodes
        // Nodes keep their base order here; Saxon also sorts them into document order.
        return new ItemMappingIterator(base, item -> {
            state[item instanceof NodeInfo ? 0 : 1] = true;
            if (state[0] && state[1]) {
                throw new XPathException("Cannot mix nodes and atomic values in the result of a path expression",
                                         "XPTY0018", getLocation());
            }
            return item;
        }, true);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new HomogeneityChecker(getBaseExpression().copy(rebindings));
    }

    @Override
    public String getExpressionName() {
        return "homCheck";
    }
}
