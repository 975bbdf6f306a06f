// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Writes events as XML text. Within text passed to writeEscape, a NUL character switches
 * escaping off, and the next NUL switches it on again.
 */
public class XMLEmitter extends Emitter {

    protected CharacterReferenceGenerator characterReferenceGenerator = HexCharacterReferenceGenerator.THE_INSTANCE;
    protected boolean escapeNonAscii = false;
    protected boolean openStartTag = false;
    private boolean declarationWritten = false;
    private final Deque<String> elementNames = new ArrayDeque<>();
    private final Deque<NamespaceMap> namespaceStack = new ArrayDeque<>();

    public XMLEmitter() {
    }

    public void setCharacterReferenceGenerator(CharacterReferenceGenerator generator) {
        this.characterReferenceGenerator = generator;
    }

    public void setEscapeNonAscii(boolean escape) {
        this.escapeNonAscii = escape;
    }

    @Override
    public void startDocument(int properties) throws XPathException {
    }

    @Override
    public void endDocument() throws XPathException {
    }

    /**
     * Write the XML declaration before the first output, unless omit-xml-declaration is yes.
     */
    protected void writeDeclaration() throws XPathException {
        if (declarationWritten) {
            return;
        }
        declarationWritten = true;
        makeWriter();
        if ("yes".equals(outputProperties.getProperty("omit-xml-declaration"))) {
            return;
        }
        String version = outputProperties.getProperty("version", "1.0");
        String encoding = outputProperties.getProperty("encoding", "UTF-8");
        String standalone = outputProperties.getProperty("standalone");
        write("<?xml version=\"" + version + "\" encoding=\"" + encoding + "\""
                + (standalone == null || standalone.equals("omit") ? "" : " standalone=\"" + standalone + "\"") + "?>");
    }

    protected void write(String s) throws XPathException {
        try {
            writer.write(s);
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    protected void closeStartTag() throws XPathException {
        if (openStartTag) {
            write(">");
            openStartTag = false;
        }
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        writeDeclaration();
        closeStartTag();
        String name = elemName.getDisplayName();
        write("<" + name);
        NamespaceMap parent = namespaceStack.isEmpty() ? NamespaceMap.emptyMap() : namespaceStack.peek();
        NamespaceMap inScope = namespaces == null ? parent : namespaces;
        for (NamespaceBinding ns : inScope) {
            String prefix = ns.getPrefix();
            if (prefix.equals("xml") || ns.getURI().equals(parent.getURI(prefix))) {
                continue;
            }
            write(prefix.isEmpty() ? " xmlns=\"" : " xmlns:" + prefix + "=\"");
            writeAttributeValue(ns.getURI());
            write("\"");
        }
        if (attributes != null) {
            for (AttributeInfo att : attributes) {
                write(" " + att.getNodeName().getDisplayName() + "=\"");
                writeAttributeValue(att.getValue());
                write("\"");
            }
        }
        namespaceStack.push(inScope);
        elementNames.push(name);
        openStartTag = true;
    }

    private void writeAttributeValue(String value) throws XPathException {
        try {
            writeEscape(value, true);
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    @Override
    public void endElement() throws XPathException {
        String name = elementNames.pop();
        namespaceStack.pop();
        if (openStartTag) {
            writeEmptyElementEnd(name);
            openStartTag = false;
        } else {
            write("</" + name + ">");
        }
    }

    /**
     * Finish an element that has no content, whose start tag is still open.
     */
    protected void writeEmptyElementEnd(String displayName) throws XPathException {
        write("/>");
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        writeDeclaration();
        closeStartTag();
        try {
            writeEscape(chars, false);
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        writeDeclaration();
        closeStartTag();
        write("<?" + target + (data.length() > 0 ? " " + data : "") + "?>");
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        writeDeclaration();
        closeStartTag();
        write("<!--" + content + "-->");
    }

    /**
     * Write characters, escaping the ones that must be escaped in text or in an attribute value.
     */
    protected void writeEscape(CharSequence chars, boolean inAttribute) throws IOException, XPathException {
        boolean escaping = true;
        String s = chars.toString();
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            i += Character.charCount(c);
            if (c == 0) {
                escaping = !escaping;
                continue;
            }
            if (!escaping) {
                writer.write(Character.toChars(c));
                continue;
            }
            switch (c) {
                case '&':
                    writer.write("&amp;");
                    break;
                case '<':
                    writer.write("&lt;");
                    break;
                case '>':
                    writer.write("&gt;");
                    break;
                case '"':
                    writer.write(inAttribute ? "&quot;" : "\"");
                    break;
                case '\n':
                    writer.write(inAttribute ? "&#xA;" : "\n");
                    break;
                case '\r':
                    writer.write("&#xD;");
                    break;
                case '\t':
                    writer.write(inAttribute ? "&#x9;" : "\t");
                    break;
                default:
                    if (c > 127 && escapeNonAscii) {
                        characterReferenceGenerator.outputCharacterReference(c, writer);
                    } else {
                        writer.write(Character.toChars(c));
                    }
            }
        }
    }

    @Override
    public void close() throws XPathException {
        if (writer == null) {
            makeWriter();
        }
        super.close();
    }
}
