// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

// The expression "/": the root of the tree containing the context node.
public class RootExpression extends Expression {

    public RootExpression() {
    }

    @Override
    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    @Override
    public int getIntrinsicDependencies() {
        return 0x10; // the context document
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        // Any root is returned, and an absent context item gives XPTY0020; Saxon raises XPDY0050
        // and XPDY0002.
        if (!(item instanceof NodeInfo)) {
            throw new XPathException("The context item for '/' is not a node", "XPTY0020", getLocation());
        }
        return ((NodeInfo) item).getRoot();
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        RootExpression e = new RootExpression();
        ExpressionTool.copyLocationInfo(this, e);
        return e;
    }

    @Override
    public String getExpressionName() {
        return "root";
    }

    @Override
    public String getStreamerName() {
        return "RootExpression";
    }

    @Override
    public String toShortString() {
        return "/";
    }
}
