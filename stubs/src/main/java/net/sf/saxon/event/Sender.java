// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import java.io.IOException;

/** Sends the content of a Source to a Receiver: trees are walked, XML text is parsed with the JDK's SAX parser, a DOM is copied by the JDK's identity transformer. */
public class Sender {

    private Sender() {
    }

    public static void send(Source source, Receiver receiver, ParseOptions options) throws XPathException {
        if (source instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) source;
            receiver.setSystemId(node.getSystemId());
            receiver.open();
            boolean isDocument = node.getNodeKind() == Type.DOCUMENT;
            if (!isDocument) {
                receiver.startDocument(ReceiverOption.NONE);
            }
            walk(node, receiver);
            if (!isDocument) {
                receiver.endDocument();
            }
            receiver.close();
        } else if (source instanceof TreeInfo) {
            send(((TreeInfo) source).getRootNode(), receiver, options);
        } else if (source instanceof SAXSource || source instanceof StreamSource) {
            parse(source, receiver, options);
        } else if (source instanceof DOMSource) {
            sendDOM((DOMSource) source, receiver);
        } else {
            throw new XPathException("Source of type " + source.getClass().getName() + " is not supported by the stand-in");
        }
    }

    static void sendNode(NodeInfo node, Receiver out) throws XPathException {
        walk(node, out);
    }

    private static void walk(NodeInfo node, Receiver out) throws XPathException {
        switch (node.getNodeKind()) {
            case Type.DOCUMENT:
                out.startDocument(ReceiverOption.NONE);
                walkChildren(node, out);
                out.endDocument();
                break;
            case Type.ELEMENT: {
                AttributeMap atts = EmptyAttributeMap.getInstance();
                AxisIterator attIter = node.iterateAxis(AxisInfo.ATTRIBUTE);
                NodeInfo att;
                while ((att = attIter.next()) != null) {
                    SchemaType type = att.getSchemaType();
                    atts = atts.put(new AttributeInfo(nameOf(att),
                            type instanceof SimpleType ? (SimpleType) type : BuiltInAtomicType.UNTYPED_ATOMIC,
                            att.getStringValue(), Loc.NONE, ReceiverOption.NONE));
                }
                SchemaType type = node.getSchemaType();
                out.startElement(nameOf(node), type == null ? Untyped.getInstance() : type, atts,
                                 node.getAllNamespaces(), new Loc(node.getSystemId(), node.getLineNumber(), node.getColumnNumber()),
                                 ReceiverOption.NONE);
                walkChildren(node, out);
                out.endElement();
                break;
            }
            case Type.TEXT:
                out.characters(node.getStringValueCS(), Loc.NONE, ReceiverOption.NONE);
                break;
            case Type.COMMENT:
                out.comment(node.getStringValueCS(), Loc.NONE, ReceiverOption.NONE);
                break;
            case Type.PROCESSING_INSTRUCTION:
                out.processingInstruction(node.getLocalPart(), node.getStringValueCS(), Loc.NONE, ReceiverOption.NONE);
                break;
            default:
                throw new XPathException("Cannot send a node of kind " + node.getNodeKind() + " as a document");
        }
    }

    private static void walkChildren(NodeInfo node, Receiver out) throws XPathException {
        AxisIterator children = node.iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = children.next()) != null) {
            walk(child, out);
        }
    }

    private static NodeName nameOf(NodeInfo node) {
        return new FingerprintedQName(node.getPrefix(), node.getURI(), node.getLocalPart());
    }

    /** A DOM is sent as SAX events by the JDK's identity transformer. */
    private static void sendDOM(DOMSource source, Receiver receiver) throws XPathException {
        ReceivingContentHandler handler = new ReceivingContentHandler();
        handler.setReceiver(receiver);
        handler.setPipelineConfiguration(receiver.getPipelineConfiguration());
        SAXResult result = new SAXResult(handler);
        result.setLexicalHandler(handler);
        if (source.getSystemId() != null) {
            receiver.setSystemId(source.getSystemId());
        }
        try {
            TransformerFactory.newInstance().newTransformer().transform(source, result);
        } catch (TransformerException e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof XPathException)) {
                cause = cause.getCause();
            }
            throw cause == null ? new XPathException(e) : (XPathException) cause;
        }
    }

    /**
     * Of the options, only the XMLReader and the entity resolver are used here; Saxon's Sender
     * also applies their space-stripping and validation settings.
     */
    private static void parse(Source source, Receiver receiver, ParseOptions options) throws XPathException {
        XMLReader reader = null;
        InputSource input;
        if (source instanceof SAXSource) {
            reader = ((SAXSource) source).getXMLReader();
            input = ((SAXSource) source).getInputSource();
        } else {
            StreamSource ss = (StreamSource) source;
            input = new InputSource(ss.getSystemId());
            input.setByteStream(ss.getInputStream());
            input.setCharacterStream(ss.getReader());
            input.setPublicId(ss.getPublicId());
        }
        if (reader == null && options != null) {
            reader = options.getXMLReader();
        }
        try {
            // With no reader supplied, a new namespace-aware JDK parser is made each time; Saxon
            // takes its parser from the Configuration.
            if (reader == null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                reader = factory.newSAXParser().getXMLReader();
            }
            if (options != null && options.getEntityResolver() != null) {
                reader.setEntityResolver(options.getEntityResolver());
            }
            ReceivingContentHandler handler = new ReceivingContentHandler();
            handler.setReceiver(receiver);
            handler.setPipelineConfiguration(receiver.getPipelineConfiguration());
            reader.setContentHandler(handler);
            try {
                reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            } catch (SAXException e) {
                // comments are then not reported
            }
            if (source.getSystemId() != null) {
                receiver.setSystemId(source.getSystemId());
            }
            reader.parse(input);
        } catch (SAXException e) {
            if (e.getException() instanceof XPathException) {
                throw (XPathException) e.getException();
            }
            throw new XPathException(e);
        } catch (IOException | ParserConfigurationException e) {
            throw new XPathException(e);
        }
    }
}
