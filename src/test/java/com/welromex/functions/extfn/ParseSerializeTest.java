package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class ParseSerializeTest {

    private final Configuration config = new Configuration();
    private final XPathContext context = new XPathContextMajor(new Controller(config));
    /**
     * Each function under test takes its static context from here; only the configuration is
     * given, every other part is null.
     */
    private final RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);

    /**
     * Parses the text with the Parse function and returns the document node it builds.
     */
    private NodeInfo parse(String xml) throws Exception {
        Parse parse = new Parse();
        parse.setRetainedStaticContext(rsc);
        return parse.call(context, new StringValue[]{new StringValue(xml)});
    }

    @Test
    void parseBuildsADocument() throws Exception {
        NodeInfo doc = parse("<a x='1'>t</a>");
        assertEquals(Type.DOCUMENT, doc.getNodeKind());
        // The string value of a document is its text content only, so the attribute value 1 is not
        // part of it.
        assertEquals("t", doc.getStringValue());
    }

    @Test
    void serializeWritesTheNodeByTheNamedMethod() throws Exception {
        Serialize serialize = new Serialize();
        serialize.setRetainedStaticContext(rsc);
        String out = serialize.call(context,
                new Sequence[]{parse("<a x='1'>t</a>"), new StringValue("xml")}).getStringValue();
        // Double quotes are expected even though the input used single ones; contains, not equals,
        // so an XML declaration before the element does not matter.
        assertTrue(out.contains("<a x=\"1\">t</a>"), out);
    }
}
