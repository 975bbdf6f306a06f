// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Adds a newline and spaces before tags, comments and processing instructions, except inside an
 * element whose content is mixed (has non-white text). Whitespace-only text is dropped.
 */
public class XMLIndenter extends ProxyReceiver {

    private int level = 0;
    private int indentSpaces = 3;
    private boolean afterStartTag = false;
    private boolean afterEndTag = true;
    private final Deque<Boolean> mixed = new ArrayDeque<>();
    private final Deque<String> names = new ArrayDeque<>();

    public XMLIndenter(XMLEmitter next) {
        super(next);
    }

    protected XMLIndenter(Receiver next) {
        super(next);
    }

    /**
     * Only indent-spaces is read here; the engine's indenter also applies the suppress-indentation
     * and saxon:double-space properties.
     */
    public void setOutputProperties(Properties props) {
        String s = props.getProperty("{http://saxon.sf.net/}indent-spaces");
        if (s != null) {
            try {
                indentSpaces = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                // keep the default
            }
        }
    }

    /**
     * An element whose content is written as it stands, without indentation.
     */
    protected boolean isFormatted(String localName) {
        return false;
    }

    /**
     * An element that is indented as if it were text (no newline around it).
     */
    protected boolean isInline(String localName) {
        return false;
    }

    private boolean suppressed() {
        return !mixed.isEmpty() && mixed.peek();
    }

    private void indent() throws XPathException {
        StringBuilder sb = new StringBuilder("\n");
        for (int i = 0; i < level * indentSpaces; i++) {
            sb.append(' ');
        }
        nextReceiver.characters(sb, null, ReceiverOption.NONE);
    }

    /**
     * Attributes are not looked at, so xml:space="preserve" does not stop indentation here, unlike
     * the engine.
     */
    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        String local = elemName.getLocalPart();
        boolean inline = isInline(local);
        if ((afterStartTag || afterEndTag) && !suppressed() && !inline && level > 0) {
            indent();
        }
        if (inline && !mixed.isEmpty()) {
            mixed.pop();
            mixed.push(true);
        }
        nextReceiver.startElement(elemName, type, attributes, namespaces, location, properties);
        level++;
        names.push(local);
        mixed.push(suppressed() || isFormatted(local));
        afterStartTag = true;
        afterEndTag = false;
    }

    @Override
    public void endElement() throws XPathException {
        level--;
        boolean wasMixed = mixed.pop();
        String local = names.pop();
        if (afterEndTag && !wasMixed) {
            indent();
        }
        nextReceiver.endElement();
        afterStartTag = false;
        afterEndTag = !isInline(local);
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        boolean white = chars.toString().trim().isEmpty();
        if (white && !suppressed()) {
            return;
        }
        if (!mixed.isEmpty() && !white) {
            mixed.pop();
            mixed.push(true);
        }
        nextReceiver.characters(chars, location, properties);
        afterStartTag = false;
        afterEndTag = false;
    }

    @Override
    public void comment(CharSequence chars, Location location, int properties) throws XPathException {
        if ((afterStartTag || afterEndTag) && !suppressed() && level > 0) {
            indent();
        }
        nextReceiver.comment(chars, location, properties);
        afterStartTag = false;
        afterEndTag = true;
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        if ((afterStartTag || afterEndTag) && !suppressed() && level > 0) {
            indent();
        }
        nextReceiver.processingInstruction(target, data, location, properties);
        afterStartTag = false;
        afterEndTag = true;
    }
}
