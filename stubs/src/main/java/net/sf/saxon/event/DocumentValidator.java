// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/** Checks that a document being validated has exactly one element child and no text children. */
public class DocumentValidator extends ProxyReceiver {

    private final String errorCode;
    private int level = 0;
    private boolean inDocument = false;
    private boolean seenElement = false;

    public DocumentValidator(Receiver next, String errorCode) {
        super(next);
        this.errorCode = errorCode;
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        inDocument = true;
        seenElement = false;
        super.startDocument(properties);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        if (inDocument && level == 0) {
            if (seenElement) {
                throw new XPathException("A valid document must have only one child element", errorCode);
            }
            seenElement = true;
        }
        level++;
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        level--;
        super.endElement();
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (inDocument && level == 0 && !chars.toString().trim().isEmpty()) {
            throw new XPathException("A valid document must contain no text outside the document element", errorCode);
        }
        super.characters(chars, location, properties);
    }

    @Override
    public void endDocument() throws XPathException {
        if (inDocument && !seenElement) {
            throw new XPathException("A valid document must have a child element", errorCode);
        }
        inDocument = false;
        super.endDocument();
    }
}
