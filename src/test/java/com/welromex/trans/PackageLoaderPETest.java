package com.welromex.trans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.functions.extfn.Parse;
import com.welromex.xsltextn.instruct.DoInstr;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.MemoFunction;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.hof.FunctionLiteral;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class PackageLoaderPETest {

    private final ProfessionalConfiguration config = new ProfessionalConfiguration();
    private final PackageLoaderPE loader = new PackageLoaderPE(config);

    /**
     * Returns the first child of the parsed document, which is the exported element the loader
     * reads.
     */
    private NodeInfo exported(String xml) throws Exception {
        Parse parse = new Parse();
        parse.setRetainedStaticContext(new RetainedStaticContext(config, null, null, null, null, false));
        NodeInfo doc = parse.call(new XPathContextMajor(new Controller(config)), new Sequence[]{new StringValue(xml)});
        return doc.iterateAxis(AxisInfo.CHILD).next();
    }

    /** An exported saxon:do whose operand is a constructor-function reference is rebuilt as a DoInstr. */
    @Test
    void loadsSaxonDoFromAnExportedTree() throws Exception {
        // The element's name and namespace select the instruction; acFnRef names its function by
        // an EQName.
        DoInstr instr = (DoInstr) loader.loadExpression(exported(
                "<do xmlns='http://ns.welromex.com/xslt/export'>"
                        + "<acFnRef name='Q{http://www.w3.org/2001/XMLSchema}integer'/></do>"));
        // The action is a function literal for the xs:integer constructor named in the tree.
        assertEquals("integer",
                ((FunctionLiteral) instr.getAction()).getValue().getFunctionName().getLocalPart());
    }

    /** Functions flagged "m" are memo functions. */
    @Test
    void memoFlagMakesAMemoFunction() {
        // With m among the flags the result is a MemoFunction; with d alone it is not.
        assertTrue(loader.makeFunction("dm") instanceof MemoFunction);
        assertFalse(loader.makeFunction("d") instanceof MemoFunction);
    }
}
