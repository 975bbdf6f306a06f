// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.linked;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * An attribute node of a linked-tree element, made when the attribute axis is read.
 */
public class AttributeImpl extends NodeImpl {

    private final ElementImpl element;
    private final AttributeInfo info;
    private final int attIndex;

    public AttributeImpl(ElementImpl element, AttributeInfo info, int index) {
        this.element = element;
        this.info = info;
        this.attIndex = index;
    }

    @Override
    public ElementImpl getParent() {
        return element;
    }

    @Override
    public NodeInfo getRoot() {
        return element.getRoot();
    }

    @Override
    public String getSystemId() {
        return element.getSystemId();
    }

    @Override
    public int getLineNumber() {
        return element.getLineNumber();
    }

    @Override
    public int getColumnNumber() {
        return element.getColumnNumber();
    }

    @Override
    public int getNodeKind() {
        return Type.ATTRIBUTE;
    }

    @Override
    public SchemaType getSchemaType() {
        return info.getType();
    }

    @Override
    public String getLocalPart() {
        return info.getNodeName().getLocalPart();
    }

    @Override
    public String getURI() {
        return info.getNodeName().getURI();
    }

    @Override
    public String getPrefix() {
        return info.getNodeName().getPrefix();
    }

    @Override
    public CharSequence getStringValueCS() {
        return info.getValue();
    }

    @Override
    public void generateId(FastStringBuffer buffer) {
        element.generateId(buffer);
        buffer.append("a" + attIndex);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AttributeImpl
                && ((AttributeImpl) other).element == element
                && ((AttributeImpl) other).attIndex == attIndex;
    }

    @Override
    public int hashCode() {
        return element.hashCode() ^ (attIndex + 1) * 31;
    }

    @Override
    public void replaceStringValue(CharSequence stringValue) {
        element.addAttribute(info.getNodeName(), info.getType(), stringValue, info.getProperties());
    }

    @Override
    public void rename(NodeName newName) {
        delete();
        element.addAttribute(newName, info.getType(), info.getValue(), info.getProperties());
    }

    @Override
    public void replace(NodeInfo[] replacement, boolean inherit) {
        delete();
        for (NodeInfo att : replacement) {
            element.addAttribute(NameOfNode.makeName(att), BuiltInAtomicType.UNTYPED_ATOMIC, att.getStringValueCS(), 0);
        }
    }

    @Override
    public void delete() {
        element.removeAttribute(info.getNodeName());
    }
}
