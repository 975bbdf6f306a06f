package com.welromex.xsltextn.instruct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import org.junit.jupiter.api.Test;

class WhileTest {

    /** saxon:while (exists(subsequence($v, 2))) { saxon:assign $v := subsequence($v, 2) } leaves $v = (3). */
    @Test
    void loopRunsUntilTheConditionFails() throws Exception {
        Configuration config = new Configuration();
        RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);
        XPathContextMajor context = new XPathContextMajor(new Controller(config));
        GlobalVariable var = new GlobalVariable();
        var.init(Literal.makeLiteral(SequenceExtent.makeSequenceExtent(Arrays.asList(
                new Int64Value(1), new Int64Value(2), new Int64Value(3)))), new StructuredQName("", "", "v"));

        // Condition: $v holds more than one item.
        Expression test = SystemFunction.makeCall("exists", rsc, SystemFunction.makeCall("subsequence", rsc,
                new GlobalVariableReference(var), Literal.makeLiteral(new Int64Value(2))));
        // Each pass drops the first item: (1, 2, 3) becomes (2, 3), then (3).
        Assign assign = new Assign(SystemFunction.makeCall("subsequence", rsc, new GlobalVariableReference(var),
                Literal.makeLiteral(new Int64Value(2))));
        assign.fixup(var);

        // Two passes run; the third test finds subsequence((3), 2) empty and the loop stops.
        new While(test, assign).processLeavingTail(null, context);
        assertEquals("3", var.evaluateVariable(context).head().getStringValue());
        // Exactly one item is left, so the loop stopped before $v became empty.
        assertEquals(1, var.evaluateVariable(context).materialize().getLength());
    }
}
