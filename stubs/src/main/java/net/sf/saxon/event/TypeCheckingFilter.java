// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;

/** Checks the items written to it against a required item type and cardinality. */
public class TypeCheckingFilter extends ProxyOutputter {

    private ItemType itemType;
    private int cardinality = StaticProperty.ALLOWS_ZERO_OR_MORE;
    private RoleDiagnostic role;
    private Location locator;
    private int count = 0;
    private int level = 0;

    public TypeCheckingFilter(Outputter next) {
        super(next);
    }

    public void setRequiredType(ItemType type, int cardinality, RoleDiagnostic role, Location locator) {
        this.itemType = type;
        this.cardinality = cardinality;
        this.role = role;
        this.locator = locator;
    }

    private void countItem() throws XPathException {
        count++;
        if (count > 1 && (cardinality & StaticProperty.ALLOWS_MANY) == 0) {
            fail("A sequence of more than one item is not allowed as the " + describe());
        }
    }

    private String describe() {
        return role == null ? "value" : role.getMessage();
    }

    private void fail(String message) throws XPathException {
        XPathException err = new XPathException(message);
        err.setErrorCode(role == null || role.getErrorCode() == null ? "XPTY0004" : role.getErrorCode());
        err.setLocation(locator);
        err.setIsTypeError(true);
        throw err;
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        if (level++ == 0) {
            countItem();
        }
        super.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        level--;
        super.endDocument();
    }

    /**
     * Events are only counted here. Saxon's filter also checks nodes that arrive as events, and
     * top-level attributes, against the required item type.
     */
    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        if (level++ == 0) {
            countItem();
        }
        super.startElement(elemName, typeCode, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        level--;
        super.endElement();
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (level == 0) {
            countItem();
        }
        super.characters(chars, location, properties);
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        if (level == 0) {
            countItem();
        }
        super.comment(content, location, properties);
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties) throws XPathException {
        if (level == 0) {
            countItem();
        }
        super.processingInstruction(name, data, location, properties);
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        if (level == 0) {
            countItem();
            if (itemType != null && !itemType.matches(item, getPipelineConfiguration().getConfiguration().getTypeHierarchy())) {
                fail("Required item type of the " + describe() + " is " + itemType);
            }
        }
        super.append(item, location, properties);
    }

    public void finalCheck() throws XPathException {
        if (count == 0 && (cardinality & StaticProperty.ALLOWS_ZERO) == 0) {
            fail("An empty sequence is not allowed as the " + describe());
        }
    }
}
