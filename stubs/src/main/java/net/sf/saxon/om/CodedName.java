// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

public class CodedName implements NodeName {

    private final int fingerprint;
    private final String prefix;
    private final NamePool pool;

    public CodedName(int fingerprint, String prefix, NamePool pool) {
        this.fingerprint = fingerprint;
        this.prefix = prefix;
        this.pool = pool;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public String getURI() {
        return pool.getURI(fingerprint);
    }

    @Override
    public String getLocalPart() {
        return pool.getLocalName(fingerprint);
    }

    @Override
    public String getDisplayName() {
        return prefix.isEmpty() ? getLocalPart() : prefix + ":" + getLocalPart();
    }

    @Override
    public StructuredQName getStructuredQName() {
        return new StructuredQName(prefix, getURI(), getLocalPart());
    }

    @Override
    public boolean hasURI(String ns) {
        return getURI().equals(ns);
    }

    @Override
    public boolean hasFingerprint() {
        return true;
    }

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    @Override
    public int obtainFingerprint(NamePool namePool) {
        return fingerprint;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof NodeName) {
            NodeName n = (NodeName) other;
            return n.hasFingerprint() ? n.getFingerprint() == fingerprint
                    : n.getLocalPart().equals(getLocalPart()) && n.hasURI(getURI());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getStructuredQName().hashCode();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
