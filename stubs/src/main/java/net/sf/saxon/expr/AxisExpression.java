// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

// A step along an axis from the context node, with an optional node test (null means any node).
public class AxisExpression extends Expression {

    private final int axis;
    private final NodeTest test;

    public AxisExpression(int axis, NodeTest nodeTest) {
        this.axis = axis;
        this.test = nodeTest;
    }

    public int getAxis() {
        return axis;
    }

    public NodeTest getNodeTest() {
        return test;
    }

    @Override
    public ItemType getItemType() {
        return test == null ? AnyNodeTest.getInstance() : test;
    }

    @Override
    public int getIntrinsicDependencies() {
        return 0x02; // the context item
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (!(item instanceof NodeInfo)) {
            throw new XPathException("The context item for axis step " + toShortString() + " is not a node",
                                     item == null ? "XPDY0002" : "XPTY0020", getLocation());
        }
        return test == null ? ((NodeInfo) item).iterateAxis(axis) : ((NodeInfo) item).iterateAxis(axis, test);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        AxisExpression e = new AxisExpression(axis, test);
        ExpressionTool.copyLocationInfo(this, e);
        return e;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AxisExpression && ((AxisExpression) other).axis == axis
                && java.util.Objects.equals(((AxisExpression) other).test, test);
    }

    @Override
    protected int computeHashCode() {
        return axis * 31 + (test == null ? 0 : test.hashCode());
    }

    @Override
    public String getExpressionName() {
        return "axisStep";
    }

    @Override
    public String getStreamerName() {
        return "AxisExpression";
    }

    @Override
    public String toShortString() {
        return AxisInfo.axisName[axis] + "::" + (test == null ? "node()" : test.toString());
    }
}
