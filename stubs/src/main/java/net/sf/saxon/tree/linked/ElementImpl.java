// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.linked;

import net.sf.saxon.type.SimpleType;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.expr.parser.Loc;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * An element node in the linked tree.
 */
public class ElementImpl extends ParentNodeImpl {

    private NodeName nodeName;
    private SchemaType type;
    private AttributeMap attributes;
    private NamespaceMap namespaceMap;
    private String systemId;
    private int lineNumber = -1;
    private int columnNumber = -1;

    public ElementImpl() {
    }

    /**
     * Initialise a new element with its name, type, attributes and parent.
     */
    public void initialise(NodeName elemName, SchemaType elementType, AttributeMap atts, NodeInfo parent, int sequenceNumber) {
        // sequenceNumber is ignored in this stub, unlike the engine's linked tree, which keeps it
        // as the element's sequence number.
        this.nodeName = elemName;
        this.type = elementType;
        this.attributes = atts;
        if (parent instanceof ParentNodeImpl) {
            this.parent = (ParentNodeImpl) parent;
        }
    }

    public void setLocation(String systemId, int line, int column) {
        this.systemId = systemId;
        this.lineNumber = line;
        this.columnNumber = column;
    }

    public void setNamespaceMap(NamespaceMap map) {
        this.namespaceMap = map;
    }

    public NodeName getNodeName() {
        return nodeName;
    }

    public AttributeMap attributes() {
        return attributes;
    }

    @Override
    public int getNodeKind() {
        return Type.ELEMENT;
    }

    @Override
    public SchemaType getSchemaType() {
        return type;
    }

    @Override
    public String getSystemId() {
        return systemId != null ? systemId : super.getSystemId();
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public int getColumnNumber() {
        return columnNumber;
    }

    @Override
    public boolean hasFingerprint() {
        return false;
    }

    @Override
    public String getLocalPart() {
        return nodeName.getLocalPart();
    }

    @Override
    public String getURI() {
        return nodeName.getURI();
    }

    @Override
    public String getPrefix() {
        return nodeName.getPrefix();
    }

    @Override
    public String getDisplayName() {
        return nodeName.getDisplayName();
    }

    @Override
    public String getAttributeValue(String uri, String local) {
        return attributes == null ? null : attributes.getValue(uri, local);
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return namespaceMap;
    }

    /**
     * Get the URI bound to a prefix in the in-scope namespaces of this element, or null.
     * @param prefix the prefix, "" for the default namespace
     * @param useDefault if false, the default namespace is not used for the empty prefix
     */
    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.isEmpty() && !useDefault) {
            return "";
        }
        if (prefix.equals("xml")) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        String uri = namespaceMap == null ? null : namespaceMap.getURI(prefix);
        if (uri == null && prefix.isEmpty()) {
            return "";
        }
        return uri;
    }

    @Override
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        List<NamespaceBinding> list = new ArrayList<>();
        if (namespaceMap != null) {
            NamespaceMap parentMap = parent == null ? null : parent.getAllNamespaces();
            for (NamespaceBinding b : namespaceMap) {
                String inherited = parentMap == null ? null : parentMap.getURI(b.getPrefix());
                if (!b.getURI().equals(inherited)) {
                    list.add(b);
                }
            }
        }
        return list.toArray(new NamespaceBinding[0]);
    }

    @Override
    public AxisIterator iterateAxis(int axisNumber, Predicate<? super NodeInfo> nodeTest) {
        if (axisNumber == AxisInfo.ATTRIBUTE) {
            List<NodeInfo> list = new ArrayList<>();
            if (attributes != null) {
                int i = 0;
                for (AttributeInfo att : attributes) {
                    list.add(new AttributeImpl(this, att, i++));
                }
            }
            return new Navigator.AxisFilter(new ListIterator.OfNodes(list), nodeTest);
        }
        return super.iterateAxis(axisNumber, nodeTest);
    }

    @Override
    public void setTypeAnnotation(SchemaType type) {
        this.type = type;
    }

    @Override
    public void setAttributes(AttributeMap attributes) {
        this.attributes = attributes;
    }

    @Override
    public void addAttribute(NodeName name, SimpleType type, CharSequence value, int properties) {
        AttributeMap atts = attributes == null ? EmptyAttributeMap.getInstance() : attributes;
        attributes = atts.put(new AttributeInfo(name, type, value.toString(), Loc.NONE, properties));
    }

    @Override
    public void rename(NodeName newName) {
        this.nodeName = newName;
    }

    void removeAttribute(NodeName name) {
        List<AttributeInfo> list = new ArrayList<>();
        for (AttributeInfo att : attributes) {
            if (!att.getNodeName().equals(name)) {
                list.add(att);
            }
        }
        attributes = AttributeMap.fromList(list);
    }
}
