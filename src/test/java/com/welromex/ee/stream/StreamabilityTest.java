package com.welromex.ee.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.ContextItemAccessorFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

/**
 * Each test judges a small expression tree against an element context item with striding posture,
 * then checks the posture and sweep it gets.
 */
class StreamabilityTest {

    private final Configuration config = new Configuration();

    /**
     * Collects the reasons given when an expression is found not streamable. JUnit 5 makes a new
     * instance for each test method, so the list starts empty in every test.
     */
    private final List<String> reasons = new ArrayList<>();

    /**
     * Sets the static context on the expression and its direct operands only, so deeper trees
     * would not have it on their inner expressions.
     */
    private PostureAndSweep judge(Expression exp) {
        // The last argument false keeps the code out of backwards-compatible mode. The
        // backwards-compatible test passes true and gets a different result.
        RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);
        exp.setRetainedStaticContext(rsc);
        for (var op : exp.operands()) {
            op.getChildExpression().setRetainedStaticContext(rsc);
        }
        ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(NodeKindTest.ELEMENT, false, Posture.STRIDING);
        return Streamability.getStreamability(exp, info, reasons);
    }

    @Test
    void postureAndSweepOfSmallExpressions() {
        PostureAndSweep child = judge(new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT));
        assertEquals(Posture.STRIDING, child.getPosture());
        assertEquals(Sweep.CONSUMING, child.getSweep());

        // The descendant axis crawls instead of striding, but it still consumes.
        PostureAndSweep descendant = judge(new AxisExpression(AxisInfo.DESCENDANT, NodeKindTest.ELEMENT));
        assertEquals(Posture.CRAWLING, descendant.getPosture());
        assertEquals(Sweep.CONSUMING, descendant.getSweep());

        PostureAndSweep literal = judge(Literal.makeLiteral(new StringValue("x")));
        assertEquals(Posture.GROUNDED, literal.getPosture());
        assertEquals(Sweep.MOTIONLESS, literal.getSweep());

        // A child step after a child step stays striding, because each step only moves down one
        // level.
        PostureAndSweep path = judge(new SlashExpression(new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT),
                new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT)));
        assertEquals(Posture.STRIDING, path.getPosture());
        assertEquals(Sweep.CONSUMING, path.getSweep());
    }

    @Test
    void countOfChildrenIsGroundedAndConsuming() {
        // count reduces a consuming operand to one atomic value, so the result is grounded even
        // though it still consumes.
        PostureAndSweep count = judge(SystemFunction.makeCall("count", null,
                new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT)));
        assertEquals(Posture.GROUNDED, count.getPosture());
        assertEquals(Sweep.CONSUMING, count.getSweep());
    }

    @Test
    void twoConsumingOperandsAreFreeRanging() {
        // Both operands would need to read the stream. The block becomes roaming and free-ranging,
        // and exactly one reason is added.
        PostureAndSweep both = judge(new Block(new Expression[]{
                new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT),
                new AxisExpression(AxisInfo.DESCENDANT, NodeKindTest.ELEMENT)}));
        assertEquals(Posture.ROAMING, both.getPosture());
        assertEquals(Sweep.FREE_RANGING, both.getSweep());
        assertEquals(1, reasons.size());
    }

    @Test
    void backwardsCompatibleCodeIsFreeRangingWithoutAReasonsList() {
        Expression count = SystemFunction.makeCall("count", null, new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT));
        count.setRetainedStaticContext(new RetainedStaticContext(config, null, null, null, null, true));
        ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(NodeKindTest.ELEMENT, false, Posture.STRIDING);
        // A null reasons list is accepted here. In backwards-compatible mode even a count of
        // children is free-ranging.
        PostureAndSweep ps = Streamability.getStreamability(count, info, null);
        assertEquals(Posture.ROAMING, ps.getPosture());
        assertEquals(Sweep.FREE_RANGING, ps.getSweep());
    }

    @Test
    void stringLengthOfTheContextItemIsConsuming() {
        // string-length() with no argument reads the context item, as string-length(.) does
        ContextItemAccessorFunction f = new ContextItemAccessorFunction() {
            @Override
            public Sequence call(XPathContext context, Sequence[] arguments) {
                // Only static analysis runs in this test, so the call body is never reached.
                throw new UnsupportedOperationException();
            }
        };
        BuiltInFunctionSet.Entry details = new BuiltInFunctionSet.Entry();
        // Only the name is set on the entry. The name is what makes this call string-length.
        details.name = new StructuredQName("", NamespaceConstant.XPATH_FUNCTIONS, "string-length");
        f.setDetails(details);
        f.setRetainedStaticContext(new RetainedStaticContext(config, null, null, null, null, false));
        // With no argument the call reads the context item, so it consumes, and its single result
        // is grounded.
        PostureAndSweep ps = judge(f.makeFunctionCall());
        assertEquals(Posture.GROUNDED, ps.getPosture());
        assertEquals(Sweep.CONSUMING, ps.getSweep());
    }
}
