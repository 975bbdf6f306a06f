package com.welromex.ee.stream.om;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * A streamed element node: what is known of it from its start tag, that is its name, type
 * annotation, attributes and in-scope namespaces.
 */
public class FleetingElementNode extends FleetingParentNode {

    /**
     * This stays null until setAttributes is called. Null is treated as an element with no
     * attributes.
     */
    private AttributeMap attributes;
    /**
     * This starts as an empty map, not null, so getAllNamespaces never returns null unless null is
     * set explicitly.
     */
    private NamespaceMap namespaces = NamespaceMap.emptyMap();

    public FleetingElementNode(NodeName elementName, SchemaType type) {
        setNodeKind(Type.ELEMENT);
        setNodeName(elementName);
        setTypeAnnotation(type);
    }

    public void setAttributes(AttributeMap attributes) {
        this.attributes = attributes;
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    public void setNamespaceMap(NamespaceMap namespaces) {
        this.namespaces = namespaces;
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return namespaces;
    }

    @Override
    public String getAttributeValue(String uri, String local) {
        if (attributes != null) {
            for (AttributeInfo att : attributes) {
                // Matching uses local name and namespace URI only; the prefix plays no part. The
                // first match wins.
                if (att.getNodeName().getLocalPart().equals(local) && att.getNodeName().getURI().equals(uri)) {
                    return att.getValue();
                }
            }
        }
        return null;
    }

    /**
     * The attributes of a streamed element are available, as attribute nodes whose parent is this
     * element
     */
    @Override
    public AxisIterator iterateAxis(int axisNumber, Predicate<? super NodeInfo> nodeTest) {
        if (axisNumber == AxisInfo.ATTRIBUTE) {
            // New attribute nodes are built on every call. They take fresh, higher node numbers,
            // so two calls never return the same node objects.
            List<NodeInfo> list = new ArrayList<>();
            if (attributes != null) {
                for (AttributeInfo att : attributes) {
                    FleetingNode a = new FleetingNode();
                    a.setNodeKind(Type.ATTRIBUTE);
                    a.setNodeName(att.getNodeName());
                    a.setTypeAnnotation(att.getType());
                    a.setParent(this);
                    a.setStringValue(att.getValue());
                    list.add(a);
                }
            }
            return new Navigator.AxisFilter(new ListIterator.OfNodes(list), nodeTest);
        }
        // Every other axis falls back to the upward-only navigation of FleetingNode.
        return super.iterateAxis(axisNumber, nodeTest);
    }
}
