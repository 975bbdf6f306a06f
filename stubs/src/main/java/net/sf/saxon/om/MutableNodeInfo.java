// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public interface MutableNodeInfo extends NodeInfo {

    void setTypeAnnotation(SchemaType type);

    void setAttributes(AttributeMap attributes);

    void insertChildren(NodeInfo[] source, boolean atStart, boolean inherit);

    void insertSiblings(NodeInfo[] source, boolean before, boolean inherit);

    void addAttribute(NodeName name, SimpleType type, CharSequence value, int properties);

    void replace(NodeInfo[] replacement, boolean inherit);

    void replaceStringValue(CharSequence stringValue);

    void rename(NodeName newName);

    void delete();
}
