package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

/**
 * Tests for the node constructor functions, called directly with a context and no query.
 */
class NodeConstructorsTest {

    private final Configuration config = new Configuration();
    private final XPathContext context = new XPathContextMajor(new Controller(config));

    /**
     * Each call gets a static context with no namespace bindings or base URI.
     */
    private NodeInfo call(SystemFunction f, Sequence... args) throws XPathException {
        f.setRetainedStaticContext(new RetainedStaticContext(config, null, null, null, null, false));
        return (NodeInfo) f.call(context, args);
    }

    @Test
    void newElementHoldsItsContent() throws XPathException {
        // The second argument becomes the element's content.
        NodeInfo e = call(new NewElement(), new StringValue("e"), new StringValue("hi"));
        assertEquals(Type.ELEMENT, e.getNodeKind());
        assertEquals("e", e.getLocalPart());
        assertEquals("hi", e.getStringValue());
    }

    /** An unprefixed name given as a string takes the default namespace in scope. */
    @Test
    void newElementTakesTheDefaultNamespace() throws XPathException {
        NewElement f = new NewElement();
        f.setRetainedStaticContext(new RetainedStaticContext(config, null,
                NamespaceMap.emptyMap().put("", "urn:d"), null, null, false));
        // Empty content gives an empty element. Only the name is checked.
        NodeInfo e = (NodeInfo) f.call(context, new Sequence[]{new StringValue("e"), EmptySequence.getInstance()});
        assertEquals("urn:d", e.getURI());
        assertEquals("e", e.getLocalPart());
    }

    /** A namespaced name without prefix gets one; xmlns is refused. */
    @Test
    void newAttributeIsNamedAndValued() throws XPathException {
        NodeInfo a = call(new NewAttribute(),
                new QNameValue(new StructuredQName("", "urn:x", "a"), BuiltInAtomicType.QNAME), new StringValue("v"));
        assertEquals(Type.ATTRIBUTE, a.getNodeKind());
        assertEquals("urn:x", a.getURI());
        assertEquals("a", a.getLocalPart());
        // The name has a namespace but no prefix, so a prefix is supplied.
        assertEquals(false, a.getPrefix().isEmpty());
        assertEquals("v", a.getStringValue());
        // xmlns is refused as an attribute name.
        XPathException e = assertThrows(XPathException.class,
                () -> call(new NewAttribute(), new StringValue("xmlns"), new StringValue("v")));
        assertEquals("XQDY0044", e.getErrorCodeLocalPart());
    }

    @Test
    void newTextAndNewCommentAreParentless() throws XPathException {
        NodeInfo t = call(new NewText(), new StringValue("t"));
        assertEquals(Type.TEXT, t.getNodeKind());
        assertEquals("t", t.getStringValue());
        // An empty sequence gives a comment with empty text.
        NodeInfo c = call(new NewComment(), EmptySequence.getInstance());
        assertEquals(Type.COMMENT, c.getNodeKind());
        assertEquals("", c.getStringValue());
    }

    @Test
    void newDocumentWrapsItsContent() throws XPathException {
        NodeInfo d = call(new NewDocument(), new StringValue("abc"));
        assertEquals(Type.DOCUMENT, d.getNodeKind());
        assertEquals("abc", d.getStringValue());
    }

    /** "?>" in the body is broken up; the name xml in any case is refused. */
    @Test
    void newProcessingInstructionChecksNameAndBody() throws XPathException {
        // A space is put between '?' and '>'.
        NodeInfo pi = call(new NewProcessingInstruction(), new StringValue("p"), new StringValue("a?>b"));
        assertEquals(Type.PROCESSING_INSTRUCTION, pi.getNodeKind());
        assertEquals("p", pi.getLocalPart());
        assertEquals("a? >b", pi.getStringValue());
        // The check ignores case, so "XmL" is refused.
        XPathException e = assertThrows(XPathException.class,
                () -> call(new NewProcessingInstruction(), new StringValue("XmL"), new StringValue("")));
        assertEquals("XTDE0890", e.getErrorCodeLocalPart());
    }
}
