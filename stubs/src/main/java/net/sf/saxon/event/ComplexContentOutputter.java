// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Collects startElement/namespace/attribute events and passes each element to the next Receiver as
 * a single startElement event once its content starts.
 */
public class ComplexContentOutputter extends Outputter {

    private Receiver nextReceiver;
    private HostLanguage hostLanguage = HostLanguage.XSLT;
    private NodeName pendingName;
    private SchemaType pendingType;
    private Location pendingLocation;
    private int pendingProperties;
    private AttributeMap pendingAttributes;
    private NamespaceMap pendingNamespaces;

    public ComplexContentOutputter(Receiver next) {
        this.nextReceiver = next;
        setPipelineConfiguration(next.getPipelineConfiguration());
    }

    public static ComplexContentOutputter makeComplexContentReceiver(Receiver receiver, ParseOptions options) {
        if (options != null) {
            int mode = options.getSchemaValidationMode();
            if (mode == Validation.STRICT || mode == Validation.LAX || options.getTopLevelType() != null) {
                receiver = receiver.getPipelineConfiguration().getConfiguration()
                        .getDocumentValidator(receiver, receiver.getSystemId(), options, null);
            }
        }
        return new ComplexContentOutputter(receiver);
    }

    public Receiver getReceiver() {
        return nextReceiver;
    }

    public void setReceiver(Receiver receiver) {
        this.nextReceiver = receiver;
    }

    public void setHostLanguage(HostLanguage language) {
        // Stored but never read here, while Saxon uses it to choose between XQuery and XSLT error
        // codes.
        this.hostLanguage = language;
    }

    @Override
    public void setSystemId(String systemId) {
        super.setSystemId(systemId);
        nextReceiver.setSystemId(systemId);
    }

    @Override
    public void open() throws XPathException {
        nextReceiver.open();
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        startContent();
        nextReceiver.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        startContent();
        nextReceiver.endDocument();
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        nextReceiver.setUnparsedEntity(name, systemID, publicID);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        startContent();
        pendingName = elemName;
        pendingType = typeCode;
        pendingLocation = location;
        pendingProperties = properties;
        pendingAttributes = EmptyAttributeMap.getInstance();
        pendingNamespaces = NamespaceMap.emptyMap();
        if (!elemName.getURI().isEmpty() || !elemName.getPrefix().isEmpty()) {
            pendingNamespaces = pendingNamespaces.put(elemName.getPrefix(), elemName.getURI());
        }
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        startContent();
        nextReceiver.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void namespace(String prefix, String namespaceUri, int properties) throws XPathException {
        if (pendingName == null) {
            throw new XPathException("Cannot create a namespace node here", "XTDE0420");
        }
        pendingNamespaces = pendingNamespaces.put(prefix, namespaceUri);
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
        // This stub raises XTDE0420 also when the element's content has begun, where Saxon reports
        // XTDE0410.
        if (pendingName == null) {
            throw new XPathException("Cannot create an attribute node here", "XTDE0420");
        }
        if (!attName.getURI().isEmpty()) {
            // An attribute with a namespace URI but no prefix binds the default namespace here,
            // while Saxon generates a prefix for it.
            pendingNamespaces = pendingNamespaces.put(attName.getPrefix(), attName.getURI());
        }
        pendingAttributes = pendingAttributes.put(
                new AttributeInfo(attName, typeCode, value.toString(), location, properties));
    }

    @Override
    public void startContent() throws XPathException {
        if (pendingName != null) {
            NodeName name = pendingName;
            pendingName = null;
            nextReceiver.startElement(name, pendingType, pendingAttributes, pendingNamespaces,
                                      pendingLocation, pendingProperties);
        }
    }

    @Override
    public void endElement() throws XPathException {
        startContent();
        nextReceiver.endElement();
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        startContent();
        nextReceiver.characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties) throws XPathException {
        startContent();
        nextReceiver.processingInstruction(name, data, location, properties);
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        startContent();
        nextReceiver.comment(content, location, properties);
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        startContent();
        nextReceiver.append(item, location, properties);
    }

    @Override
    public void close() throws XPathException {
        startContent();
        nextReceiver.close();
    }

    @Override
    public boolean usesTypeAnnotations() {
        return nextReceiver.usesTypeAnnotations();
    }
}
