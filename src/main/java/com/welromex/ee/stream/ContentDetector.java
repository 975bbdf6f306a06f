package com.welromex.ee.stream;

import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * The receiver at the front of a streaming transformation, passing the events of the streamed
 * input to the watch manager. It detects content that arrives without a document start (for
 * example, a sequence of elements), and supplies the document start and end around it, since the
 * watch manager treats the input as a document.
 */
public class ContentDetector extends ProxyReceiver {

    private boolean inDocument = false;
    /**
     * True once this receiver has supplied a document start itself. Only then does close supply
     * the matching end.
     */
    private boolean wrapped = false;

    public ContentDetector(WatchManager watchManager) {
        super(watchManager);
    }

    private void detectContent() throws XPathException {
        // Any content outside a document opens a synthetic one. After endDocument, further content
        // opens another.
        if (!inDocument) {
            // This call goes straight to the next receiver, bypassing this class's startDocument,
            // so the flags are set here by hand.
            getNextReceiver().startDocument(ReceiverOption.NONE);
            inDocument = true;
            wrapped = true;
        }
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        inDocument = true;
        super.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        inDocument = false;
        super.endDocument();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        detectContent();
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        detectContent();
        super.characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        detectContent();
        super.processingInstruction(target, data, location, properties);
    }

    @Override
    public void comment(CharSequence chars, Location location, int properties) throws XPathException {
        detectContent();
        super.comment(chars, location, properties);
    }

    @Override
    public void close() throws XPathException {
        // A synthetic document still open is ended before the downstream receiver is closed, so
        // the watch manager sees a complete document.
        if (wrapped && inDocument) {
            getNextReceiver().endDocument();
            inDocument = false;
        }
        super.close();
    }
}
