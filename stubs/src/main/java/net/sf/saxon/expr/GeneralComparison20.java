// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;

// A general comparison under the rules of XPath 2.0 and later.
public class GeneralComparison20 extends GeneralComparison {

    public GeneralComparison20(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        GeneralComparison20 gc = new GeneralComparison20(getLhsExpression().copy(rebindings), operator, getRhsExpression().copy(rebindings));
        gc.comparer = comparer;
        gc.comparisonCardinality = comparisonCardinality;
        gc.needsRuntimeCheck = needsRuntimeCheck;
        gc.setRetainedStaticContext(getRetainedStaticContext());
        gc.setLocation(getLocation());
        return gc;
    }
}
