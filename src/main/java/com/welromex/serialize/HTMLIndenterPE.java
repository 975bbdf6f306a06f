package com.welromex.serialize;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.serialize.HTMLIndenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * HTMLIndenterPE extends the HTML and XHTML indenter with the saxon:double-space serialization property: an
 * extra blank line is written before the start tag of each element named in it.
 */

public class HTMLIndenterPE extends HTMLIndenter {

    private final Set<StructuredQName> doubleSpaced = new HashSet<>();

    /**
     * False after non-white text, where an extra newline would change mixed content.
     */
    private boolean afterTag = false;

    public HTMLIndenterPE(Receiver next, String method) {
        super(next, method);
    }

    @Override
    public void setOutputProperties(Properties props) {
        super.setOutputProperties(props);
        // The property is keyed by its expanded name in {uri}local form. Its value is a list of
        // EQNames separated by whitespace; a name with no Q{...} part is in no namespace.
        String s = props.getProperty("{http://saxon.sf.net/}double-space");
        if (s != null) {
            StringTokenizer tok = new StringTokenizer(s, " \t\r\n");
            while (tok.hasMoreTokens()) {
                doubleSpaced.add(StructuredQName.fromEQName(tok.nextToken()));
            }
        }
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // afterTag starts false, so no blank line comes before the first element. The set is
        // filled only by setOutputProperties, so that call must come first.
        if (afterTag && doubleSpaced.contains(elemName.getStructuredQName())) {
            // This newline bypasses the indenter and adds to the one written by the indentation
            // that follows, giving a blank line.
            nextReceiver.characters("\n", location, ReceiverOption.NONE);
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
        afterTag = true;
    }

    @Override
    public void endElement() throws XPathException {
        super.endElement();
        afterTag = true;
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        // Whitespace-only text, such as indentation, leaves afterTag unchanged.
        if (!chars.toString().trim().isEmpty()) {
            afterTag = false;
        }
        super.characters(chars, location, properties);
    }
}
