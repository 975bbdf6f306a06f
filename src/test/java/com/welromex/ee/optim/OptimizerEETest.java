package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.functions.Empty;
import net.sf.saxon.functions.Exists;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class OptimizerEETest {

    private final Configuration config = new Configuration();
    private final RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);

    /**
     * Only the value-comparison rewrite is run on a comparison built by hand.
     */
    private Expression optimize(Expression lhs, int op, Expression rhs) throws Exception {
        ValueComparison vc = new ValueComparison(lhs, op, rhs);
        vc.setRetainedStaticContext(rsc);
        return new OptimizerEE(config).optimizeValueComparison(vc, new ExpressionVisitor(config), null);
    }

    private Expression countOfTwo() {
        // X holds two strings, so count(X) is 2. This fixes the expected results: empty(X) false,
        // exists(X) true, count(X) ge 3 false.
        return SystemFunction.makeCall("count", rsc, Literal.makeLiteral(SequenceExtent.makeSequenceExtent(
                Arrays.asList(new StringValue("a"), new StringValue("b")))));
    }

    /** count(X) eq 0 becomes empty(X); 0 lt count(X) becomes exists(X); count(X) ge 3 becomes exists of X from item 3. */
    @Test
    void countComparedWithConstantIsRewritten() throws Exception {
        // An early evaluation context is enough, since the rewritten expressions contain only
        // literals.
        XPathContext context = new EarlyEvaluationContext(config);
        Literal zero = Literal.makeLiteral(Int64Value.ZERO);

        Expression empty = optimize(countOfTwo(), Token.FEQ, zero);
        assertTrue(empty.isCallOn(Empty.class));
        assertFalse(empty.effectiveBooleanValue(context));

        Expression exists = optimize(zero, Token.FLT, countOfTwo());
        assertTrue(exists.isCallOn(Exists.class));
        assertTrue(exists.effectiveBooleanValue(context));

        // count(X) ge 3 asks for a third item. X has two, so the rewrite gives false.
        Expression atLeastThree = optimize(countOfTwo(), Token.FGE, Literal.makeLiteral(Int64Value.makeIntegerValue(3)));
        assertTrue(atLeastThree.isCallOn(Exists.class));
        assertFalse(atLeastThree.effectiveBooleanValue(context));
    }
}
