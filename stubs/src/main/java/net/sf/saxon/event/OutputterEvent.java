// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public abstract class OutputterEvent {

    public abstract void replay(Outputter out) throws XPathException;

    public static class StartDocument extends OutputterEvent {
        final int properties;
        public StartDocument(int properties) { this.properties = properties; }
        public void replay(Outputter out) throws XPathException { out.startDocument(properties); }
    }

    public static class EndDocument extends OutputterEvent {
        public void replay(Outputter out) throws XPathException { out.endDocument(); }
    }

    public static class StartElement extends OutputterEvent {
        final NodeName name; final SchemaType type; final Location location; final int properties;
        public StartElement(NodeName name, SchemaType type, Location location, int properties) {
            this.name = name; this.type = type; this.location = location; this.properties = properties;
        }
        public void replay(Outputter out) throws XPathException { out.startElement(name, type, location, properties); }
    }

    public static class Attribute extends OutputterEvent {
        final NodeName name; final SimpleType type; final String value; final Location location; final int properties;
        public Attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
            this.name = name; this.type = type; this.value = value.toString(); this.location = location; this.properties = properties;
        }
        public void replay(Outputter out) throws XPathException { out.attribute(name, type, value, location, properties); }
    }

    public static class Namespace extends OutputterEvent {
        final String prefix; final String uri; final int properties;
        public Namespace(String prefix, String uri, int properties) {
            this.prefix = prefix; this.uri = uri; this.properties = properties;
        }
        public void replay(Outputter out) throws XPathException { out.namespace(prefix, uri, properties); }
    }

    public static class StartContent extends OutputterEvent {
        public void replay(Outputter out) throws XPathException { out.startContent(); }
    }

    public static class EndElement extends OutputterEvent {
        public void replay(Outputter out) throws XPathException { out.endElement(); }
    }

    public static class Text extends OutputterEvent {
        final String content; final Location location; final int properties;
        public Text(CharSequence content, Location location, int properties) {
            this.content = content.toString(); this.location = location; this.properties = properties;
        }
        public void replay(Outputter out) throws XPathException { out.characters(content, location, properties); }
    }

    public static class Comment extends OutputterEvent {
        final String content; final Location location; final int properties;
        public Comment(CharSequence content, Location location, int properties) {
            this.content = content.toString(); this.location = location; this.properties = properties;
        }
        public void replay(Outputter out) throws XPathException { out.comment(content, location, properties); }
    }

    public static class ProcessingInstruction extends OutputterEvent {
        final String name; final String content; final Location location; final int properties;
        public ProcessingInstruction(String name, CharSequence content, Location location, int properties) {
            this.name = name; this.content = content.toString(); this.location = location; this.properties = properties;
        }
        public void replay(Outputter out) throws XPathException { out.processingInstruction(name, content, location, properties); }
    }

    public static class Append extends OutputterEvent {
        final Item item; final Location location; final int properties;
        public Append(Item item, Location location, int properties) {
            this.item = item; this.location = location; this.properties = properties;
        }
        public void replay(Outputter out) throws XPathException { out.append(item, location, properties); }
    }
}
