// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.type.SchemaType;

public interface MutableNodeInfo extends NodeInfo {

    void setTypeAnnotation(SchemaType type);

    void setAttributes(AttributeMap attributes);

    void insertChildren(NodeInfo[] source, boolean atStart, boolean inherit);
}
