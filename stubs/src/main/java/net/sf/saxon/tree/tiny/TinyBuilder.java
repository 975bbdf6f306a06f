// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.tiny;

import java.util.ArrayList;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * Builds a tree of TinyNodeImpl nodes from the events it receives.
 */
public class TinyBuilder extends Builder {

    private Statistics statistics;
    private GenericTreeInfo tree;
    private TinyNodeImpl currentNode;
    private TinyNodeImpl lastCompletedElement;
    private int nodeCount;
    private int attributeCount;

    public TinyBuilder(PipelineConfiguration pipe) {
        super(pipe);
    }

    /**
     * Give the expected size of the tree, as a sizing hint.
     */
    public void setStatistics(Statistics stats) {
        // The hint is kept here but never used for sizing; Saxon's TinyBuilder sizes the tree's
        // arrays from it.
        this.statistics = stats;
    }

    public TreeInfo getTree() {
        return tree;
    }

    public TinyNodeImpl getLastCompletedElement() {
        return lastCompletedElement;
    }

    @Override
    public void open() throws XPathException {
        super.open();
        tree = new GenericTreeInfo(getConfiguration());
        tree.setSystemId(getSystemId());
        currentRoot = null;
        currentNode = null;
        lastCompletedElement = null;
        nodeCount = 0;
        attributeCount = 0;
    }

    private TinyNodeImpl addNode(short kind) {
        if (tree == null) {
            tree = new GenericTreeInfo(getConfiguration());
            tree.setSystemId(getSystemId());
        }
        TinyNodeImpl node = new TinyNodeImpl(tree, nodeCount++, kind);
        if (currentNode == null) {
            currentRoot = node;
            tree.setRootNode(node);
        } else {
            node.parent = currentNode;
            if (currentNode.children == null) {
                currentNode.children = new ArrayList<>();
            }
            currentNode.children.add(node);
        }
        return node;
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        TinyNodeImpl doc = addNode((short) Type.DOCUMENT);
        doc.systemId = getSystemId();
        currentNode = doc;
    }

    @Override
    public void endDocument() throws XPathException {
        currentNode = currentNode == null ? null : currentNode.parent;
    }

    /**
     * Unparsed entities are dropped here; Saxon's TinyBuilder records them on the tree.
     */
    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        TinyNodeImpl elem = addNode((short) Type.ELEMENT);
        elem.nodeName = elemName;
        elem.type = type;
        elem.namespaces = namespaces;
        if (location != null) {
            if (location.getSystemId() != null) {
                elem.systemId = location.getSystemId();
            }
            elem.lineNumber = location.getLineNumber();
            elem.columnNumber = location.getColumnNumber();
        }
        if (attributes != null) {
            elem.attributes = new ArrayList<>();
            for (AttributeInfo att : attributes) {
                TinyNodeImpl a = new TinyNodeImpl(tree, attributeCount++, (short) Type.ATTRIBUTE);
                a.nodeName = att.getNodeName();
                a.type = att.getType();
                a.value = new StringBuilder(att.getValue());
                a.parent = elem;
                elem.attributes.add(a);
            }
        }
        currentNode = elem;
    }

    @Override
    public void endElement() throws XPathException {
        lastCompletedElement = currentNode;
        currentNode = currentNode.parent;
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (chars.length() == 0) {
            return;
        }
        if (currentNode != null && currentNode.children != null && !currentNode.children.isEmpty()) {
            TinyNodeImpl last = currentNode.children.get(currentNode.children.size() - 1);
            if (last.kind == Type.TEXT) {
                last.value.append(chars);
                return;
            }
        }
        TinyNodeImpl text = addNode((short) Type.TEXT);
        text.value = new StringBuilder(chars);
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties) throws XPathException {
        TinyNodeImpl pi = addNode((short) Type.PROCESSING_INSTRUCTION);
        pi.nodeName = new NoNamespaceName(name);
        pi.value = new StringBuilder(data);
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        TinyNodeImpl c = addNode((short) Type.COMMENT);
        c.value = new StringBuilder(content);
    }

    @Override
    public void close() throws XPathException {
        super.close();
    }
}
