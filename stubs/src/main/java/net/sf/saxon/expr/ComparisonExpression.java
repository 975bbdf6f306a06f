// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.sort.AtomicComparer;

// A comparison of two operands (value, general, or against a constant).
public interface ComparisonExpression {

    Expression getLhsExpression();

    Expression getRhsExpression();

    AtomicComparer getAtomicComparer();

    // The operator as a value comparison (Token.FEQ, Token.FLT, ...).
    int getSingletonOperator();

    boolean convertsUntypedToOther();
}
