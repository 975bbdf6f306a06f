// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trace;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

/**
 * Writes an expression tree as a tree of elements (one element per expression, with attributes),
 * sent as events to a Receiver.
 */
public class ExpressionPresenter {

    /**
     * Options for exporting a compiled stylesheet.
     */
    public static class ExportOptions {
        public String target = "";
        public int targetVersion = 0;
        public StylesheetPackage rootPackage;
    }

    private Receiver receiver;
    private ExportOptions options = new ExportOptions();
    private String pendingName;
    private final List<AttributeInfo> pendingAttributes = new ArrayList<>();
    private String nextRole;
    private int depth = 0;

    public ExpressionPresenter() {
    }

    /**
     * Send the events to a serializer writing XML to the given result.
     */
    public void init(Configuration config, StreamResult out, boolean checksum) throws XPathException {
        Properties props = new Properties();
        props.setProperty("method", "xml");
        props.setProperty("indent", "yes");
        props.setProperty("omit-xml-declaration", "yes");
        Receiver r = config.getSerializerFactory().getReceiver(out, new SerializationProperties(props), config.makePipelineConfiguration());
        init(config, r, checksum);
    }

    /**
     * Send the events to the given receiver. (The stand-in adds no checksum.)
     */
    public void init(Configuration config, Receiver out, boolean checksum) throws XPathException {
        this.receiver = out;
        receiver.open();
        receiver.startDocument(ReceiverOption.NONE);
    }


    public void setOptions(ExportOptions options) {
        this.options = options;
    }

    public ExportOptions getOptions() {
        return options;
    }

    /**
     * Say what role the next expression plays in its parent; it is written as a "role" attribute.
     */
    public void setChildRole(String role) {
        nextRole = role;
    }

    /**
     * The expression is ignored in this stub. Saxon's class can add attributes drawn from it, such
     * as its line number.
     */
    public int startElement(String name, Expression expr) throws XPathException {
        return startElement(name);
    }

    public int startElement(String name) throws XPathException {
        flushStartTag();
        pendingName = name;
        if (nextRole != null) {
            emitAttribute("role", nextRole);
            nextRole = null;
        }
        return ++depth;
    }

    public void emitAttribute(String name, String value) {
        if (value != null) {
            pendingAttributes.add(new AttributeInfo(new NoNamespaceName(name), BuiltInAtomicType.UNTYPED_ATOMIC,
                                                    value, Loc.NONE, ReceiverOption.NONE));
        }
    }

    private void flushStartTag() throws XPathException {
        if (pendingName != null) {
            AttributeMap atts = AttributeMap.fromList(new ArrayList<>(pendingAttributes));
            receiver.startElement(new NoNamespaceName(pendingName), Untyped.getInstance(), atts,
                                  NamespaceMap.emptyMap(), Loc.NONE, ReceiverOption.NONE);
            pendingName = null;
            pendingAttributes.clear();
        }
    }

    public int endElement() throws XPathException {
        flushStartTag();
        receiver.endElement();
        return --depth;
    }

    public void close() throws XPathException {
        flushStartTag();
        receiver.endDocument();
        receiver.close();
    }
}
