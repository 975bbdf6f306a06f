package com.welromex.serialize;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import org.junit.jupiter.api.Test;

class XQueryEmitterTest {

    /** An apostrophe in a comment inside braces has no partner; the rest of the text is still written. */
    @Test
    void writesUnmatchedQuoteInBraces() throws Exception {
        StringWriter w = new StringWriter();
        XQueryEmitter emitter = new XQueryEmitter();
        emitter.setStreamResult(new StreamResult(w));
        Properties props = new Properties();
        props.setProperty("omit-xml-declaration", "yes");
        emitter.setOutputProperties(props);
        emitter.startElement(new NoNamespaceName("e"), null, EmptyAttributeMap.getInstance(),
                             NamespaceMap.emptyMap(), null, 0);
        // Inside the braces the text is XQuery, and the apostrophe in don't opens a string that is
        // never closed.
        emitter.characters("{ 1 (: don't :) }", null, 0);
        emitter.endElement();
        emitter.close();
        // Nothing is dropped or escaped: the braces and the quote are written exactly as given.
        assertEquals("<e>{ 1 (: don't :) }</e>", w.toString());
    }
}
