// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.compat;

import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.sort.AtomicComparer;

// A general comparison under the backwards-compatible rules of XPath 1.0.
public class GeneralComparison10 extends BinaryExpression implements ComparisonExpression {

    private AtomicComparer comparer;

    public GeneralComparison10(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    @Override
    public AtomicComparer getAtomicComparer() {
        // This stub never sets the comparer, so this is always null; Saxon sets it during type
        // checking.
        return comparer;
    }

    @Override
    public int getSingletonOperator() {
        return GeneralComparison.getCorrespondingSingletonOperator(operator);
    }

    @Override
    public boolean convertsUntypedToOther() {
        return true;
    }
}
