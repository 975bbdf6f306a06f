// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.util;

import java.util.function.Predicate;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * A parentless, childless node (text, attribute, comment, processing instruction or namespace).
 */
public final class Orphan implements NodeInfo {

    private short kind;
    private NodeName nodeName;
    private CharSequence stringValue = "";
    private SchemaType typeAnnotation;
    private String systemId;
    private final GenericTreeInfo treeInfo;

    public Orphan(Configuration config) {
        treeInfo = new GenericTreeInfo(config);
        treeInfo.setRootNode(this);
    }

    public void setNodeKind(short kind) {
        this.kind = kind;
    }

    public void setNodeName(NodeName nodeName) {
        this.nodeName = nodeName;
    }

    public void setStringValue(CharSequence stringValue) {
        this.stringValue = stringValue;
    }

    public void setTypeAnnotation(SchemaType typeAnnotation) {
        this.typeAnnotation = typeAnnotation;
    }

    @Override
    public SchemaType getSchemaType() {
        // A type annotation that was never set gives null here; Saxon's Orphan reports
        // xs:untypedAtomic for an attribute in that case.
        return typeAnnotation;
    }

    @Override
    public TreeInfo getTreeInfo() {
        return treeInfo;
    }

    @Override
    public int getNodeKind() {
        return kind;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getBaseURI() {
        return systemId;
    }

    @Override
    public Location saveLocation() {
        return this;
    }

    @Override
    public int compareOrder(NodeInfo other) {
        return Navigator.compareOrder(this, other);
    }

    @Override
    public boolean hasFingerprint() {
        return false;
    }

    @Override
    public int getFingerprint() {
        if (nodeName == null) {
            return -1;
        }
        return treeInfo.getConfiguration().getNamePool().allocateFingerprint(getURI(), getLocalPart());
    }

    @Override
    public String getLocalPart() {
        return nodeName == null ? "" : nodeName.getLocalPart();
    }

    @Override
    public String getURI() {
        return nodeName == null ? "" : nodeName.getURI();
    }

    @Override
    public String getDisplayName() {
        return nodeName == null ? "" : nodeName.getDisplayName();
    }

    @Override
    public String getPrefix() {
        return nodeName == null ? "" : nodeName.getPrefix();
    }

    @Override
    public NodeInfo getParent() {
        return null;
    }

    @Override
    public AxisIterator iterateAxis(int axisNumber, Predicate<? super NodeInfo> nodeTest) {
        switch (axisNumber) {
            case net.sf.saxon.om.AxisInfo.ANCESTOR_OR_SELF:
            case net.sf.saxon.om.AxisInfo.DESCENDANT_OR_SELF:
            case net.sf.saxon.om.AxisInfo.SELF:
                return Navigator.filteredSingleton(this, nodeTest);
            default:
                return EmptyIterator.ofNodes();
        }
    }

    @Override
    public String getAttributeValue(String uri, String local) {
        return null;
    }

    @Override
    public NodeInfo getRoot() {
        return this;
    }

    @Override
    public boolean hasChildNodes() {
        return false;
    }

    @Override
    public void generateId(FastStringBuffer buffer) {
        buffer.append("Q");
        buffer.append(Integer.toString(System.identityHashCode(this)));
    }

    @Override
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return null;
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return null;
    }

    @Override
    public String getStringValue() {
        return stringValue.toString();
    }

    @Override
    public CharSequence getStringValueCS() {
        return stringValue;
    }

    @Override
    public AtomicSequence atomize() {
        // An attribute atomizes to xs:untypedAtomic here even when a type annotation is set;
        // Saxon's Orphan atomizes it through that annotation.
        if (kind == Type.COMMENT || kind == Type.PROCESSING_INSTRUCTION || kind == Type.NAMESPACE) {
            return new StringValue(stringValue);
        }
        return new UntypedAtomicValue(stringValue);
    }
}
