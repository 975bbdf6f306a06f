package com.welromex.serialize;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.serialize.XMLEmitter;
import org.junit.jupiter.api.Test;

class XMLIndenterPETest {

    @Test
    void writesABlankLineBeforeDoubleSpacedElements() throws Exception {
        StringWriter w = new StringWriter();
        XMLEmitter emitter = new XMLEmitter();
        emitter.setStreamResult(new StreamResult(w));
        Properties props = new Properties();
        props.setProperty("omit-xml-declaration", "yes");
        // Elements named a or b get a blank line before them when indented; c does not.
        props.setProperty("{http://saxon.sf.net/}double-space", "a b");
        emitter.setOutputProperties(props);
        XMLIndenterPE indenter = new XMLIndenterPE(emitter);
        indenter.setOutputProperties(props);
        // "/" stands for endElement, so the tree is an a that holds b, c and b.
        for (String n : new String[]{"a", "b", "/", "c", "/", "b", "/", "/"}) {
            if (n.equals("/")) {
                indenter.endElement();
            } else {
                indenter.startElement(new NoNamespaceName(n), null, EmptyAttributeMap.getInstance(),
                                      NamespaceMap.emptyMap(), null, 0);
            }
        }
        indenter.close();
        // The root a gets no blank line before it; each b gets one and c only a newline. Children
        // are indented by three spaces.
        assertEquals("<a>\n\n   <b/>\n   <c/>\n\n   <b/>\n</a>", w.toString());
    }
}
