// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.ma.json;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Turns the XML representation of JSON (elements map, array, string, number, boolean and null in
 * the functions namespace, with key attributes inside a map) into JSON text. The whole text is
 * handed to the output consumer when the receiver is closed.
 */
public class JsonReceiver implements Receiver {

    private static final String FN = "http://www.w3.org/2005/xpath-functions";

    private PipelineConfiguration pipe;
    private final Consumer<CharSequence> output;
    private final StringBuilder out = new StringBuilder();
    private final StringBuilder text = new StringBuilder();
    private final Deque<String> kinds = new ArrayDeque<>();
    private final Deque<boolean[]> firstChild = new ArrayDeque<>();
    private final Deque<Boolean> escapedText = new ArrayDeque<>();
    private boolean indenting = false;
    private String systemId;

    public JsonReceiver(PipelineConfiguration pipe, Consumer<CharSequence> output) {
        this.pipe = pipe;
        this.output = output;
    }

    public void setIndenting(boolean indenting) {
        this.indenting = indenting;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void open() {
        out.setLength(0);
    }

    @Override
    public void startDocument(int properties) {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) {
    }

    private void newline() {
        if (indenting) {
            out.append('\n');
            for (int i = 0; i < kinds.size(); i++) {
                out.append("  ");
            }
        }
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        if (!FN.equals(elemName.getURI())) {
            throw new XPathException("xml-to-json: element " + elemName.getDisplayName() + " is not in the functions namespace", "FOJS0006");
        }
        String kind = elemName.getLocalPart();
        String parent = kinds.peek();
        if (parent != null) {
            if (!parent.equals("map") && !parent.equals("array")) {
                throw new XPathException("xml-to-json: element " + kind + " is not allowed inside " + parent, "FOJS0006");
            }
            boolean[] first = firstChild.peek();
            if (!first[0]) {
                out.append(',');
            }
            first[0] = false;
            newline();
            // This stub never compares the keys of a map's children, while fn:xml-to-json raises
            // FOJS0006 when two of them have the same key.
            if (parent.equals("map")) {
                String key = attributes.getValue("", "key");
                if (key == null) {
                    throw new XPathException("xml-to-json: a child of map has no key attribute", "FOJS0006");
                }
                boolean escapedKey = "true".equals(trimmed(attributes.getValue("", "escaped-key")));
                // With escaped-key set, this stub passes the key's backslashes through unchecked,
                // while fn:xml-to-json raises FOJS0007 for an invalid JSON escape sequence.
                out.append('"').append(escapedKey ? key.replace("\"", "\\\"") : escape(key)).append('"').append(indenting ? ": " : ":");
            }
        }
        switch (kind) {
            case "map":
                out.append('{');
                break;
            case "array":
                out.append('[');
                break;
            case "string":
            case "number":
            case "boolean":
            case "null":
                break;
            default:
                throw new XPathException("xml-to-json: unknown element " + kind, "FOJS0006");
        }
        kinds.push(kind);
        firstChild.push(new boolean[]{true});
        escapedText.push("true".equals(trimmed(attributes.getValue("", "escaped"))));
        text.setLength(0);
    }

    private static String trimmed(String s) {
        return s == null ? null : s.trim();
    }

    @Override
    public void endElement() throws XPathException {
        String kind = kinds.pop();
        boolean[] first = firstChild.pop();
        boolean escaped = escapedText.pop();
        switch (kind) {
            case "map":
            case "array":
                if (!first[0]) {
                    newline();
                }
                out.append(kind.equals("map") ? '}' : ']');
                break;
            case "string":
                out.append('"').append(escaped ? text.toString().replace("\"", "\\\"") : escape(text)).append('"');
                break;
            case "number": {
                String n = text.toString().trim();
                try {
                    double d = Double.parseDouble(n);
                    if (Double.isNaN(d) || Double.isInfinite(d)) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException e) {
                    throw new XPathException("xml-to-json: invalid number " + n, "FOJS0006");
                }
                out.append(n);
                break;
            }
            case "boolean": {
                String b = text.toString().trim();
                if (b.equals("true") || b.equals("1")) {
                    out.append("true");
                } else if (b.equals("false") || b.equals("0")) {
                    out.append("false");
                } else {
                    throw new XPathException("xml-to-json: invalid boolean " + b, "FOJS0006");
                }
                break;
            }
            default:
                out.append("null");
        }
        text.setLength(0);
    }

    private static String escape(CharSequence s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '/':
                    sb.append("\\/");
                    break;
                default:
                    if (c < 32 || (c >= 127 && c < 160)) {
                        sb.append(String.format("\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        String kind = kinds.peek();
        if (kind == null || kind.equals("map") || kind.equals("array") || kind.equals("null")) {
            if (chars.toString().trim().isEmpty()) {
                return;
            }
            throw new XPathException("xml-to-json: text is not allowed here", "FOJS0006");
        }
        text.append(chars);
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties) {
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) {
    }

    @Override
    public void close() throws XPathException {
        output.accept(out.toString());
    }
}
