package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.Count;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class CommonSubexpressionPromoterTest {

    /** count(X) eq count(X) becomes let $cse1 := count(X) return $cse1 eq $cse1, still true. */
    @Test
    void repeatedSubexpressionMovesIntoLet() throws Exception {
        Configuration config = new Configuration();
        RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);
        GroundedValue ab = SequenceExtent.makeSequenceExtent(Arrays.asList(new StringValue("a"), new StringValue("b")));
        // These are two separate but equal calls, so the optimizer has to match them by equality,
        // not by object identity.
        Expression[] counts = new Expression[2];
        for (int i = 0; i < 2; i++) {
            counts[i] = SystemFunction.makeCall("count", rsc, Literal.makeLiteral(ab));
        }
        // This is count(X) eq count(X), where X holds two strings.
        ValueComparison vc = new ValueComparison(counts[0], Token.FEQ, counts[1]);
        vc.setRetainedStaticContext(rsc);
        XPathContextMajor context = new Controller(config).newXPathContext();
        // The comparison is built by hand rather than compiled, so its comparer is supplied here.
        // Evaluating it below needs one.
        vc.setAtomicComparer(new GenericAtomicComparer(CodepointCollator.getInstance(), context));
        OptimizerEE optimizer = new OptimizerEE(config);
        optimizer.setOptimizerOptions(OptimizerOptions.FULL_EE_OPTIMIZATION);

        Expression result = optimizer.eliminateCommonSubexpressions(vc);

        // The result is a let whose bound sequence is the count call, with the comparison as its
        // action.
        LetExpression let = assertInstanceOf(LetExpression.class, result);
        assertTrue(let.getSequence().isCallOn(Count.class));
        // The new let variable needs a slot and an open stack frame before it can be evaluated.
        SlotManager frame = new SlotManager();
        ExpressionTool.allocateSlots(let, 0, frame);
        context.openStackFrame(frame);
        // Both sides read $cse1 = 2, and 2 eq 2 is true.
        assertTrue(let.effectiveBooleanValue(context));
    }

    /** A repeated subexpression that depends on the focus stays where it is. */
    @Test
    void focusDependentSubexpressionStays() {
        Configuration config = new Configuration();
        RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);
        ValueComparison vc = new ValueComparison(SystemFunction.makeCall("count", rsc, new ContextItemExpression()), Token.FEQ,
                SystemFunction.makeCall("count", rsc, new ContextItemExpression()));
        vc.setRetainedStaticContext(rsc);
        OptimizerEE optimizer = new OptimizerEE(config);
        optimizer.setOptimizerOptions(OptimizerOptions.FULL_EE_OPTIMIZATION);
        // The very same object comes back, not an equal rebuilt tree.
        assertSame(vc, optimizer.eliminateCommonSubexpressions(vc));
    }
}
