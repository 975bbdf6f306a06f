package com.welromex.ee.optim;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.parser.RebindingMap;

/**
 * The form of a general comparison chosen by the optimizer once it has examined the comparison:
 * it marks the comparison as already processed, so that later optimization passes leave it as it
 * is, and keeps that form when the expression is copied.
 */

public class GeneralComparisonEE extends GeneralComparison {

    public GeneralComparisonEE(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // Builds a GeneralComparisonEE, not a plain comparison, so the copy stays marked as
        // processed. Copying the comparer, cardinality and runtime-check flag keeps the
        // optimizer's decisions rather than recomputing them.
        GeneralComparisonEE gc = new GeneralComparisonEE(
                getLhsExpression().copy(rebindings), operator, getRhsExpression().copy(rebindings));
        gc.comparer = comparer;
        gc.comparisonCardinality = comparisonCardinality;
        gc.needsRuntimeCheck = needsRuntimeCheck;
        gc.setRetainedStaticContext(getRetainedStaticContext());
        gc.setLocation(getLocation());
        return gc;
    }
}
