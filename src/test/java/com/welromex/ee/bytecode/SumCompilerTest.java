package com.welromex.ee.bytecode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Arrays;

import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class SumCompilerTest {

    /** sum((1,2,3)), sum((), "none") and sum(("a", 1)), interpreted and compiled. */
    @Test
    void compiledSumMatchesInterpreter() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);
        Expression sum = SystemFunction.makeCall("sum", rsc, Literal.makeLiteral(SequenceExtent.makeSequenceExtent(
                Arrays.asList(Int64Value.makeIntegerValue(1), Int64Value.makeIntegerValue(2), Int64Value.makeIntegerValue(3)))));
        // The second argument is what sum returns for an empty input, so the result is "none"
        // rather than 0.
        Expression empty = SystemFunction.makeCall("sum", rsc, Literal.makeEmptySequence(), Literal.makeLiteral(new StringValue("none")));
        Expression bad = SystemFunction.makeCall("sum", rsc, Literal.makeLiteral(SequenceExtent.makeSequenceExtent(
                Arrays.asList(new StringValue("a"), Int64Value.makeIntegerValue(1)))));
        XPathContext context = new EarlyEvaluationContext(config);
        for (Expression e : interpretedAndCompiled(config, sum)) {
            // 1 + 2 + 3 = 6 from both forms.
            assertEquals("6", e.evaluateItem(context).getStringValue());
        }
        for (Expression e : interpretedAndCompiled(config, empty)) {
            assertEquals("none", e.evaluateItem(context).getStringValue());
        }
        for (Expression e : interpretedAndCompiled(config, bad)) {
            // A string cannot be added to a number; both forms must raise FORG0006 rather than
            // return a partial total.
            assertEquals("FORG0006", assertThrows(XPathException.class, () -> e.evaluateItem(context)).getErrorCodeLocalPart());
        }
    }

    /**
     * Returns the expression and its compiled form so each check runs on both; the evaluate path
     * fits the single-item results tested.
     */
    private static Expression[] interpretedAndCompiled(EnterpriseConfiguration config, Expression exp) throws Exception {
        return new Expression[]{exp, config.makeCompilerService(HostLanguage.XSLT).compileToByteCode(exp, "sum", Expression.EVALUATE_METHOD)};
    }
}
