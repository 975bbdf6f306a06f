// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.linked;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.SchemaType;

/**
 * Makes the element nodes of a linked tree, so that a tree can hold element classes of its own.
 */
public interface NodeFactory {

    ElementImpl makeElementNode(NodeInfo parent, NodeName elementName, SchemaType elementType,
                                boolean isNilled, AttributeMap attlist, NamespaceMap namespaces,
                                PipelineConfiguration pipe, Location location, int sequence);
}
