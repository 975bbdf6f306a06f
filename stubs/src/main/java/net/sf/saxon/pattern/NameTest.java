// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;

/** Matches nodes of one kind with one expanded name. */
public class NameTest extends NodeTest {

    private final int nodeKind;
    private final String uri;
    private final String localName;
    private final int fingerprint;

    public NameTest(int nodeKind, String uri, String localName, NamePool namePool) {
        this.nodeKind = nodeKind;
        this.uri = uri;
        this.localName = localName;
        this.fingerprint = namePool.allocateFingerprint(uri, localName);
    }

    public NameTest(int nodeKind, int nameCode, NamePool namePool) {
        this.nodeKind = nodeKind;
        this.fingerprint = nameCode & NamePool.FP_MASK;
        this.uri = namePool.getURI(fingerprint);
        this.localName = namePool.getLocalName(fingerprint);
    }

    @Override
    public boolean test(NodeInfo node) {
        return node.getNodeKind() == nodeKind && node.getLocalPart().equals(localName) && node.getURI().equals(uri);
    }

    @Override
    public int getPrimitiveType() {
        return nodeKind;
    }

    @Override
    public net.sf.saxon.type.UType getUType() {
        return NodeKindTest.makeNodeKindTest(nodeKind).getUType();
    }

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    public String getNamespaceURI() {
        return uri;
    }

    public String getLocalPart() {
        return localName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NameTest && ((NameTest) other).nodeKind == nodeKind
                && ((NameTest) other).localName.equals(localName) && ((NameTest) other).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return nodeKind << 20 ^ uri.hashCode() ^ localName.hashCode();
    }

    @Override
    public String toString() {
        return (uri.isEmpty() ? "" : "Q{" + uri + "}") + localName;
    }
}
