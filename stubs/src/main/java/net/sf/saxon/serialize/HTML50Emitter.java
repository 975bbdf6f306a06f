// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * HTML5 output: a DOCTYPE declaration goes before an outermost html element.
 */
public class HTML50Emitter extends HTMLEmitter {

    private boolean started = false;

    public HTML50Emitter() {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        if (!started) {
            started = true;
            if (elemName.getLocalPart().equalsIgnoreCase("html")) {
                writeDeclaration();
                write("<!DOCTYPE html>");
            }
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }
}
