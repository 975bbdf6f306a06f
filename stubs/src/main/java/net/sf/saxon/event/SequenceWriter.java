// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaType;

/**
 * Receives a sequence of events and items and hands each completed item to write(): nodes that
 * arrive as events are first built as a tree.
 */
public abstract class SequenceWriter extends SequenceReceiver {

    private Builder builder;
    private int level = 0;

    public SequenceWriter(PipelineConfiguration pipe) {
        super(pipe);
    }

    public abstract void write(Item item) throws XPathException;

    private void startTree() throws XPathException {
        // The tree is always a TinyTree here; Saxon's SequenceWriter builds with its configured
        // tree model.
        builder = new TinyBuilder(getPipelineConfiguration());
        builder.setSystemId(getSystemId());
        builder.open();
    }

    private void endTree() throws XPathException {
        builder.close();
        Item root = builder.getCurrentRoot();
        builder = null;
        write(root);
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        if (level++ == 0) {
            startTree();
        }
        builder.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        builder.endDocument();
        if (--level == 0) {
            endTree();
        }
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        if (level++ == 0) {
            startTree();
        }
        builder.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        builder.endElement();
        if (--level == 0) {
            endTree();
        }
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (level == 0) {
            startTree();
            builder.characters(chars, location, properties);
            endTree();
        } else {
            builder.characters(chars, location, properties);
        }
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties) throws XPathException {
        if (level == 0) {
            startTree();
            builder.processingInstruction(name, data, location, properties);
            endTree();
        } else {
            builder.processingInstruction(name, data, location, properties);
        }
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        if (level == 0) {
            startTree();
            builder.comment(content, location, properties);
            endTree();
        } else {
            builder.comment(content, location, properties);
        }
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        if (level == 0) {
            write(item);
        } else {
            builder.append(item, location, properties);
        }
    }

    @Override
    public void close() throws XPathException {
    }

    @Override
    public boolean usesTypeAnnotations() {
        return true;
    }
}
