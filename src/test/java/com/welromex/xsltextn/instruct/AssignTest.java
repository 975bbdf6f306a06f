package com.welromex.xsltextn.instruct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;
import org.junit.jupiter.api.Test;

class AssignTest {

    @Test
    void assignReplacesTheValueOfTheGlobalVariable() throws XPathException {
        XPathContextMajor context = new XPathContextMajor(new Controller(new Configuration()));
        // The variable is never given an initial value, so the value read back can only come from
        // the assignment.
        GlobalVariable var = new GlobalVariable();
        Assign assign = new Assign(Literal.makeLiteral(new Int64Value(7)));
        // Ties the assignment to the variable whose value it replaces.
        assign.fixup(var);
        assign.processLeavingTail(null, context);
        // Reads the value from the bindery of the variable's package, where the assignment stores
        // it.
        assertEquals(7L, ((Int64Value) context.getController().getBindery(var.getPackageData())
                .getGlobalVariable(var).head()).longValue());
    }
}
