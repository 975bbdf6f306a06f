package com.welromex.xsltextn.instruct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.Int64Value;
import org.junit.jupiter.api.Test;

class DoInstrTest {

    /** saxon:do evaluates its expression (here a saxon:assign) for the side effect. */
    @Test
    void actionIsEvaluatedForItsEffect() throws Exception {
        XPathContextMajor context = new XPathContextMajor(new Controller(new Configuration()));
        GlobalVariable var = new GlobalVariable();
        // Starts at 1, so reading 5 afterwards shows the assignment ran.
        var.init(Literal.makeLiteral(new Int64Value(1)), new StructuredQName("", "", "v"));
        Assign assign = new Assign(Literal.makeLiteral(new Int64Value(5)));
        assign.fixup(var);
        // Any result of the action is discarded; only the change to the variable is checked.
        new DoInstr(assign).processLeavingTail(null, context);
        assertEquals("5", var.evaluateVariable(context).head().getStringValue());
    }
}
