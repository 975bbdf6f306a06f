// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

// The items of a sequence from a fixed position (1-based) onwards.
public class TailExpression extends UnaryExpression {

    private final int start;

    public TailExpression(Expression base, int start) {
        super(base);
        this.start = start;
    }

    public int getStart() {
        return start;
    }

    @Override
    protected int computeCardinality() {
        return getBaseExpression().getCardinality() | StaticProperty.ALLOWS_ZERO;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return TailIterator.make(getBaseExpression().iterate(context), start);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        TailExpression exp = new TailExpression(getBaseExpression().copy(rebindings), start);
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "tail";
    }

    @Override
    public String getStreamerName() {
        return "TailExpression";
    }
}
