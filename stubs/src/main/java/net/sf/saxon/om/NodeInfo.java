// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.function.Predicate;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

public interface NodeInfo extends Item, Source, Location {

    TreeInfo getTreeInfo();

    int getNodeKind();

    @Override
    String getSystemId();

    String getBaseURI();

    int compareOrder(NodeInfo other);

    boolean hasFingerprint();

    int getFingerprint();

    String getLocalPart();

    String getURI();

    String getDisplayName();

    String getPrefix();

    NodeInfo getParent();

    AxisIterator iterateAxis(int axisNumber, Predicate<? super NodeInfo> nodeTest);

    String getAttributeValue(String uri, String local);

    NodeInfo getRoot();

    boolean hasChildNodes();

    void generateId(FastStringBuffer buffer);

    NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer);

    NamespaceMap getAllNamespaces();

    @Override
    default int getLineNumber() {
        return -1;
    }

    @Override
    default int getColumnNumber() {
        return -1;
    }

    @Override
    default String getPublicId() {
        return null;
    }

    default AxisIterator iterateAxis(int axisNumber) {
        return iterateAxis(axisNumber, n -> true);
    }

    default Iterable<? extends NodeInfo> children(Predicate<? super NodeInfo> filter) {
        return () -> new java.util.Iterator<NodeInfo>() {
            private final AxisIterator kids = iterateAxis(AxisInfo.CHILD, filter);
            private NodeInfo next = kids.next();

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public NodeInfo next() {
                NodeInfo n = next;
                next = kids.next();
                return n;
            }
        };
    }

    default SchemaType getSchemaType() {
        switch (getNodeKind()) {
            case Type.ELEMENT:
            case Type.DOCUMENT:
                return Untyped.getInstance();
            case Type.ATTRIBUTE:
                return BuiltInAtomicType.UNTYPED_ATOMIC;
            default:
                return null;
        }
    }

    default boolean effectiveBooleanValue() throws XPathException {
        return true;
    }

    default int getNameCode() {
        return hasFingerprint() ? getFingerprint() : -1;
    }

    default Configuration getConfiguration() {
        return getTreeInfo().getConfiguration();
    }

    default boolean isNilled() {
        return false;
    }

    // Sends this node (and its subtree) to the receiver as events.
    default void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        boolean keepTypes = (copyOptions & CopyOptions.TYPE_ANNOTATIONS) != 0;
        switch (getNodeKind()) {
            case Type.DOCUMENT: {
                out.startDocument(0);
                copyChildren(this, out, copyOptions, locationId);
                out.endDocument();
                break;
            }
            case Type.ELEMENT: {
                AttributeMap atts = EmptyAttributeMap.getInstance();
                NamespaceMap ns = (copyOptions & CopyOptions.ALL_NAMESPACES) != 0
                        ? getAllNamespaces() : NamespaceMap.emptyMap();
                if (!getPrefix().isEmpty() || !getURI().isEmpty()) {
                    ns = ns.put(getPrefix(), getURI());
                }
                AxisIterator ai = iterateAxis(AxisInfo.ATTRIBUTE);
                NodeInfo a;
                while ((a = ai.next()) != null) {
                    SimpleType t = keepTypes && a.getSchemaType() instanceof SimpleType
                            ? (SimpleType) a.getSchemaType() : BuiltInAtomicType.UNTYPED_ATOMIC;
                    atts = atts.put(new AttributeInfo(NameOfNode.makeName(a), t, a.getStringValue(), locationId, 0));
                    if (!a.getPrefix().isEmpty()) {
                        ns = ns.put(a.getPrefix(), a.getURI());
                    }
                }
                SchemaType type = keepTypes && getSchemaType() != null ? getSchemaType() : Untyped.getInstance();
                out.startElement(NameOfNode.makeName(this), type, atts, ns, locationId, 0);
                copyChildren(this, out, copyOptions, locationId);
                out.endElement();
                break;
            }
            case Type.TEXT:
                out.characters(getStringValueCS(), locationId, 0);
                break;
            case Type.COMMENT:
                out.comment(getStringValueCS(), locationId, 0);
                break;
            case Type.PROCESSING_INSTRUCTION:
                out.processingInstruction(getLocalPart(), getStringValueCS(), locationId, 0);
                break;
            default:
                throw new UnsupportedOperationException("not in the stand-in: copying a node of kind " + getNodeKind());
        }
    }

    static void copyChildren(NodeInfo parent, Receiver out, int copyOptions, Location locationId) throws XPathException {
        AxisIterator kids = parent.iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            child.copy(out, copyOptions, locationId);
        }
    }
}
