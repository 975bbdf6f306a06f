// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.linked;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Builds a linked tree from the events it receives.
 */
public class LinkedTreeBuilder extends Builder {

    private NodeFactory nodeFactory;
    private ParentNodeImpl currentNode;
    private int sequence = 0;

    public LinkedTreeBuilder(PipelineConfiguration pipe) {
        super(pipe);
    }

    public void setNodeFactory(NodeFactory factory) {
        this.nodeFactory = factory;
    }

    @Override
    public void reset() {
        super.reset();
        currentRoot = null;
        currentNode = null;
        sequence = 0;
    }

    @Override
    public void open() throws XPathException {
        super.open();
        currentRoot = null;
        currentNode = null;
    }

    private void makeRoot(ParentNodeImpl node) {
        GenericTreeInfo tree = new GenericTreeInfo(getConfiguration());
        tree.setSystemId(getSystemId());
        tree.setRootNode(node);
        node.treeInfo = tree;
        currentRoot = node;
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        DocumentImpl doc = new DocumentImpl();
        doc.setSystemId(getSystemId());
        makeRoot(doc);
        currentNode = doc;
    }

    @Override
    public void endDocument() throws XPathException {
        currentNode = null;
    }

    /**
     * Unparsed entities are dropped in this stub, unlike the engine's builder, which records them
     * on the document node.
     */
    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        ElementImpl elem;
        if (nodeFactory == null) {
            elem = new ElementImpl();
            elem.initialise(elemName, type, attributes, currentNode, sequence);
        } else {
            elem = nodeFactory.makeElementNode(currentNode, elemName, type, false, attributes, namespaces,
                                               getPipelineConfiguration(), location, sequence);
        }
        sequence++;
        elem.setNamespaceMap(namespaces);
        String sysId = getSystemId() != null || location == null ? getSystemId() : location.getSystemId();
        elem.setLocation(sysId,
                         location == null ? -1 : location.getLineNumber(),
                         location == null ? -1 : location.getColumnNumber());
        if (currentNode == null) {
            makeRoot(elem);
        } else {
            currentNode.addChild(elem);
        }
        currentNode = elem;
    }

    @Override
    public void endElement() throws XPathException {
        currentNode = currentNode.getParent() instanceof ParentNodeImpl ? (ParentNodeImpl) currentNode.getParent() : null;
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (currentNode == null || chars.length() == 0) {
            return;
        }
        NodeImpl last = currentNode.getLastChild();
        if (last instanceof TextImpl) {
            ((TextImpl) last).appendStringValue(chars);
        } else {
            currentNode.addChild(new TextImpl(chars));
        }
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties) throws XPathException {
        if (currentNode != null) {
            currentNode.addChild(new ProcInstImpl(name, data.toString()));
        }
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        if (currentNode != null) {
            currentNode.addChild(new CommentImpl(content.toString()));
        }
    }

    @Override
    public void close() throws XPathException {
        super.close();
    }
}
