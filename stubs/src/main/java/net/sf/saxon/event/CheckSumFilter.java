// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Computes a checksum over the element names, attributes and text passing through. When asked to,
 * it also compares it with the value of a checksum processing instruction found in the input.
 */
public class CheckSumFilter extends ProxyReceiver {

    private static final String SIGMA = "\u03A3";

    private int checksum = 0;
    private int sequence = 0;
    private boolean checkExistingChecksum = false;
    private boolean checksumCorrect = false;
    private boolean checksumFound = false;

    public CheckSumFilter(Receiver next) {
        super(next);
    }

    public void setCheckExistingChecksum(boolean check) {
        this.checkExistingChecksum = check;
    }

    public int getChecksum() {
        return checksum;
    }

    public boolean isChecksumCorrect() {
        return checksumCorrect;
    }

    public boolean isChecksumFound() {
        return checksumFound;
    }

    private void add(CharSequence s) {
        checksum ^= (s.toString().hashCode() + sequence++) * 31;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        add(elemName.getDisplayName());
        for (AttributeInfo att : attributes) {
            add(att.getNodeName().getDisplayName());
            add(att.getValue());
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        add("/");
        super.endElement();
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (!chars.toString().trim().isEmpty()) {
            add(chars);
        }
        super.characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        if (checkExistingChecksum && SIGMA.equals(target)) {
            checksumFound = true;
            try {
                checksumCorrect = (int) Long.parseLong(data.toString().trim(), 16) == checksum;
            } catch (NumberFormatException e) {
                checksumCorrect = false;
            }
            return;
        }
        super.processingInstruction(target, data, location, properties);
    }
}
