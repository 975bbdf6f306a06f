// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import java.io.IOException;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Text output: only the characters are written, without escaping.
 */
public class TEXTEmitter extends XMLEmitter {

    public TEXTEmitter() {
    }

    @Override
    protected void writeDeclaration() throws XPathException {
        makeWriter();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
    }

    @Override
    public void endElement() throws XPathException {
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        makeWriter();
        try {
            writer.write(chars.toString());
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location location, int properties) {
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) {
    }
}
