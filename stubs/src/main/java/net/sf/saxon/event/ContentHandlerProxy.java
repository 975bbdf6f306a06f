// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Turns Receiver events into calls on a SAX ContentHandler. */
public class ContentHandlerProxy implements Receiver {

    private ContentHandler handler;
    private PipelineConfiguration pipe;
    private String systemId;
    private final Deque<NodeName> elementStack = new ArrayDeque<>();
    private final Deque<NamespaceMap> namespaceStack = new ArrayDeque<>();
    private final Deque<List<String>> declaredPrefixes = new ArrayDeque<>();

    public void setUnderlyingContentHandler(ContentHandler handler) {
        this.handler = handler;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    private XPathException wrap(SAXException e) {
        return new XPathException(e);
    }

    /**
     * A missing handler fails here only at the first event, with a NullPointerException, while
     * Saxon's open() rejects it.
     */
    @Override
    public void open() {
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        try {
            handler.startDocument();
        } catch (SAXException e) {
            throw wrap(e);
        }
    }

    @Override
    public void endDocument() throws XPathException {
        try {
            handler.endDocument();
        } catch (SAXException e) {
            throw wrap(e);
        }
    }

    /**
     * Dropped here, while Saxon passes it on when the handler is also a DTDHandler.
     */
    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        try {
            NamespaceMap parent = namespaceStack.isEmpty() ? NamespaceMap.emptyMap() : namespaceStack.peek();
            List<String> prefixes = new ArrayList<>();
            for (NamespaceBinding ns : namespaces) {
                if (!ns.getURI().equals(parent.getURI(ns.getPrefix()))) {
                    handler.startPrefixMapping(ns.getPrefix(), ns.getURI());
                    prefixes.add(ns.getPrefix());
                }
            }
            namespaceStack.push(namespaces);
            declaredPrefixes.push(prefixes);
            AttributesImpl atts = new AttributesImpl();
            for (AttributeInfo att : attributes) {
                NodeName name = att.getNodeName();
                atts.addAttribute(name.getURI(), name.getLocalPart(), name.getDisplayName(), "CDATA", att.getValue());
            }
            elementStack.push(elemName);
            handler.startElement(elemName.getURI(), elemName.getLocalPart(), elemName.getDisplayName(), atts);
        } catch (SAXException e) {
            throw wrap(e);
        }
    }

    @Override
    public void endElement() throws XPathException {
        try {
            NodeName name = elementStack.pop();
            handler.endElement(name.getURI(), name.getLocalPart(), name.getDisplayName());
            namespaceStack.pop();
            for (String prefix : declaredPrefixes.pop()) {
                handler.endPrefixMapping(prefix);
            }
        } catch (SAXException e) {
            throw wrap(e);
        }
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        try {
            char[] c = chars.toString().toCharArray();
            handler.characters(c, 0, c.length);
        } catch (SAXException e) {
            throw wrap(e);
        }
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties) throws XPathException {
        try {
            handler.processingInstruction(name, data.toString());
        } catch (SAXException e) {
            throw wrap(e);
        }
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        if (handler instanceof LexicalHandler) {
            try {
                char[] c = content.toString().toCharArray();
                ((LexicalHandler) handler).comment(c, 0, c.length);
            } catch (SAXException e) {
                throw wrap(e);
            }
        }
    }

    @Override
    public void close() {
    }
}
