// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

import java.util.ArrayDeque;
import java.util.Deque;

/** Turns SAX events into Receiver events. */
public class ReceivingContentHandler implements ContentHandler, LexicalHandler {

    private Receiver receiver;
    private PipelineConfiguration pipe;
    private Locator locator;
    private final StringBuilder buffer = new StringBuilder();
    private final Deque<NamespaceMap> namespaceStack = new ArrayDeque<>();
    private NamespaceMap pendingNamespaces;
    private boolean inDTD = false;

    public ReceivingContentHandler() {
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public Receiver getReceiver() {
        return receiver;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    private Location location() {
        return locator == null ? Loc.NONE
                : new Loc(locator.getSystemId(), locator.getLineNumber(), locator.getColumnNumber());
    }

    private SAXException wrap(XPathException e) {
        return new SAXException(e);
    }

    private void flush() throws XPathException {
        if (buffer.length() > 0) {
            receiver.characters(buffer.toString(), location(), ReceiverOption.NONE);
            buffer.setLength(0);
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void startDocument() throws SAXException {
        try {
            namespaceStack.clear();
            namespaceStack.push(NamespaceMap.emptyMap());
            receiver.setPipelineConfiguration(pipe);
            if (locator != null && locator.getSystemId() != null) {
                receiver.setSystemId(locator.getSystemId());
            }
            receiver.open();
            receiver.startDocument(ReceiverOption.NONE);
        } catch (XPathException e) {
            throw wrap(e);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            flush();
            receiver.endDocument();
            receiver.close();
        } catch (XPathException e) {
            throw wrap(e);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
        if (pendingNamespaces == null) {
            pendingNamespaces = namespaceStack.isEmpty() ? NamespaceMap.emptyMap() : namespaceStack.peek();
        }
        pendingNamespaces = pendingNamespaces.put(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    /**
     * When the parser gives no local name, this stub takes the part of qName after the colon.
     * Saxon instead throws a SAXException, as it needs a namespace-aware parser.
     */
    private static NodeName makeName(String uri, String localName, String qName) {
        int colon = qName.indexOf(':');
        String prefix = colon < 0 ? "" : qName.substring(0, colon);
        String local = localName == null || localName.isEmpty() ? qName.substring(colon + 1) : localName;
        return new FingerprintedQName(prefix, uri == null ? "" : uri, local);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        try {
            flush();
            NamespaceMap namespaces = pendingNamespaces != null ? pendingNamespaces
                    : namespaceStack.isEmpty() ? NamespaceMap.emptyMap() : namespaceStack.peek();
            pendingNamespaces = null;
            namespaceStack.push(namespaces);
            Location loc = location();
            AttributeMap attributes = EmptyAttributeMap.getInstance();
            for (int i = 0; i < atts.getLength(); i++) {
                String attQName = atts.getQName(i);
                if (attQName.equals("xmlns") || attQName.startsWith("xmlns:")) {
                    continue;
                }
                attributes = attributes.put(new AttributeInfo(
                        makeName(atts.getURI(i), atts.getLocalName(i), attQName),
                        BuiltInAtomicType.UNTYPED_ATOMIC, atts.getValue(i), loc, ReceiverOption.NONE));
            }
            receiver.startElement(makeName(uri, localName, qName), Untyped.getInstance(), attributes, namespaces,
                                  loc, ReceiverOption.NONE);
        } catch (XPathException e) {
            throw wrap(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            flush();
            receiver.endElement();
            namespaceStack.pop();
        } catch (XPathException e) {
            throw wrap(e);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        buffer.append(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
        buffer.append(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        try {
            flush();
            receiver.processingInstruction(target, data, location(), ReceiverOption.NONE);
        } catch (XPathException e) {
            throw wrap(e);
        }
    }

    @Override
    public void skippedEntity(String name) {
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
        if (inDTD) {
            return;
        }
        try {
            flush();
            receiver.comment(new String(ch, start, length), location(), ReceiverOption.NONE);
        } catch (XPathException e) {
            throw wrap(e);
        }
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) {
        inDTD = true;
    }

    @Override
    public void endDTD() {
        inDTD = false;
    }

    @Override
    public void startEntity(String name) {
    }

    @Override
    public void endEntity(String name) {
    }

    @Override
    public void startCDATA() {
    }

    @Override
    public void endCDATA() {
    }
}
