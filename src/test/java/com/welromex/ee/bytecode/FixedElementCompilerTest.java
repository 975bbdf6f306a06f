package com.welromex.ee.bytecode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class FixedElementCompilerTest {

    /** <list><item>a</item><item>b</item></list>, interpreted and compiled, gives the element with its content. */
    @Test
    void compiledElementConstructorWritesItsContent() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        FixedElement list = new FixedElement(new NoNamespaceName("list"), NamespaceMap.emptyMap(),
                new Block(new Expression[]{item("a"), item("b")}), Validation.STRIP, null);
        // The iterate path is compiled because the loop below calls iterate on both forms.
        Expression compiled = config.makeCompilerService(HostLanguage.XSLT).compileToByteCode(list, "list", Expression.ITERATE_METHOD);
        XPathContext context = new Controller(config).newXPathContext();
        // The same context and checks run on both forms, so any difference lies in the generated
        // code.
        for (Expression e : new Expression[]{list, compiled}) {
            NodeInfo result = (NodeInfo) e.iterate(context).next();
            assertEquals("list", result.getLocalPart());
            // The string value joins the text of both children, a then b, with no separator.
            assertEquals("ab", result.getStringValue());
        }
    }

    /**
     * An element named item holding one text literal, built with type annotations stripped.
     */
    private static FixedElement item(String text) {
        return new FixedElement(new NoNamespaceName("item"), NamespaceMap.emptyMap(),
                Literal.makeLiteral(new StringValue(text)), Validation.STRIP, null);
    }
}
