package com.welromex.ee.xtupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.pe.StyleNodeFactoryPE;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import org.junit.jupiter.api.Test;

/**
 * Compiles saxon:modify holding an empty saxon:insert, then runs it against a small document.
 */
class SaxonInsertTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    /**
     * With a factory, the parsed nodes are style elements. The result is the first child of the
     * root, that is, the outermost element.
     */
    private NodeInfo parse(String xml, StyleNodeFactoryPE factory) throws XPathException {
        LinkedTreeBuilder builder = new LinkedTreeBuilder(new PipelineConfiguration(config));
        if (factory != null) {
            builder.setNodeFactory(factory);
        }
        Sender.send(new StreamSource(new StringReader(xml)), builder, new ParseOptions());
        return builder.getCurrentRoot().iterateAxis(AxisInfo.CHILD, n -> true).next();
    }

    @Test
    void emptyInsertInsideModifyReturnsTheCopyUnchanged() throws XPathException {
        // the factory that a licensed configuration makes, with no property set
        StyleNodeFactoryPE factory = new StyleNodeFactoryPE(config, new Compilation(config, new CompilerInfo()));
        // Declaring saxon as an extension prefix lets the factory build SaxonInsert for
        // saxon:insert. The next assertion checks this.
        StyleElement modify = (StyleElement) parse("<saxon:modify xmlns:saxon='http://saxon.sf.net/'"
                + " xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xsl:extension-element-prefixes='saxon'>"
                + "<saxon:insert position='first'/></saxon:modify>", factory);
        StyleElement insert = (StyleElement) modify.iterateAxis(AxisInfo.CHILD, n -> true).next();
        assertEquals(SaxonInsert.class, insert.getClass());
        // No stylesheet compilation runs here, so both elements have their attributes prepared
        // before compile.
        modify.prepareAttributes();
        insert.prepareAttributes();
        Expression exp = modify.compile(null, null);

        NodeInfo doc = parse("<doc><a/></doc>", null);
        XPathContextMajor context = new XPathContextMajor(new Controller(config));
        // The document node becomes the context item that modify copies.
        context.trackFocus(doc.iterateAxis(AxisInfo.SELF, n -> true)).next();
        NodeInfo copy = (NodeInfo) exp.iterate(context).next();
        // The result is a copy rather than the input. Its child a remains because the insert adds
        // nothing.
        assertNotSame(doc, copy);
        assertEquals("a", copy.iterateAxis(AxisInfo.CHILD, n -> true).next().getDisplayName());
    }
}
