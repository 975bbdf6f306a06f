// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

public class NameOfNode implements NodeName {

    private final NodeInfo node;

    private NameOfNode(NodeInfo node) {
        this.node = node;
    }

    public static NodeName makeName(NodeInfo node) {
        return new NameOfNode(node);
    }

    @Override
    public String getPrefix() {
        return node.getPrefix();
    }

    @Override
    public String getURI() {
        return node.getURI();
    }

    @Override
    public String getLocalPart() {
        return node.getLocalPart();
    }

    @Override
    public String getDisplayName() {
        return node.getDisplayName();
    }

    @Override
    public StructuredQName getStructuredQName() {
        return new StructuredQName(getPrefix(), getURI(), getLocalPart());
    }

    @Override
    public boolean hasURI(String ns) {
        return getURI().equals(ns);
    }

    @Override
    public boolean hasFingerprint() {
        return node.hasFingerprint();
    }

    @Override
    public int getFingerprint() {
        return node.hasFingerprint() ? node.getFingerprint() : -1;
    }

    @Override
    public int obtainFingerprint(NamePool namePool) {
        return node.hasFingerprint() ? node.getFingerprint() : namePool.allocateFingerprint(getURI(), getLocalPart());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NodeName && ((NodeName) other).getLocalPart().equals(getLocalPart())
                && ((NodeName) other).hasURI(getURI());
    }

    @Override
    public int hashCode() {
        return getStructuredQName().hashCode();
    }
}
