// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;

/**
 * The location of an attribute: the element name, the attribute name, and the place in the source.
 */
public class AttributeLocation implements Location {

    private final StructuredQName elementName;
    private final StructuredQName attributeName;
    private final String systemId;
    private final String publicId;
    private final int lineNumber;
    private final int columnNumber;

    public AttributeLocation(NodeInfo element, StructuredQName attributeName) {
        this.elementName = new StructuredQName(element.getPrefix(), element.getURI(), element.getLocalPart());
        this.attributeName = attributeName;
        this.systemId = element.getSystemId();
        this.publicId = element.getPublicId();
        this.lineNumber = element.getLineNumber();
        this.columnNumber = element.getColumnNumber();
    }

    public AttributeLocation(StructuredQName elementName, StructuredQName attributeName, Location location) {
        this.elementName = elementName;
        this.attributeName = attributeName;
        this.systemId = location == null ? null : location.getSystemId();
        this.publicId = location == null ? null : location.getPublicId();
        this.lineNumber = location == null ? -1 : location.getLineNumber();
        this.columnNumber = location == null ? -1 : location.getColumnNumber();
    }

    public StructuredQName getElementName() {
        return elementName;
    }

    public StructuredQName getAttributeName() {
        return attributeName;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public String getPublicId() {
        return publicId;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public int getColumnNumber() {
        return columnNumber;
    }

    @Override
    public Location saveLocation() {
        return this;
    }
}
