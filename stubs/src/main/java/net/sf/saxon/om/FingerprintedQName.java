// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

public class FingerprintedQName implements NodeName {

    private final StructuredQName qName;
    private int fingerprint = -1;

    public FingerprintedQName(String prefix, String uri, String localName) {
        qName = new StructuredQName(prefix, uri, localName);
    }

    public FingerprintedQName(String prefix, String uri, String localName, int fingerprint) {
        qName = new StructuredQName(prefix, uri, localName);
        this.fingerprint = fingerprint;
    }

    public FingerprintedQName(StructuredQName qName, int fingerprint) {
        this.qName = qName;
        this.fingerprint = fingerprint;
    }

    public FingerprintedQName(StructuredQName qName, NamePool pool) {
        this.qName = qName;
        this.fingerprint = pool.allocateFingerprint(qName.getURI(), qName.getLocalPart());
    }

    @Override
    public String getPrefix() {
        return qName.getPrefix();
    }

    @Override
    public String getURI() {
        return qName.getURI();
    }

    @Override
    public String getLocalPart() {
        return qName.getLocalPart();
    }

    @Override
    public String getDisplayName() {
        return qName.getDisplayName();
    }

    @Override
    public StructuredQName getStructuredQName() {
        return qName;
    }

    @Override
    public boolean hasURI(String ns) {
        return qName.hasURI(ns);
    }

    @Override
    public boolean hasFingerprint() {
        return fingerprint != -1;
    }

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    @Override
    public int obtainFingerprint(NamePool namePool) {
        if (fingerprint == -1) {
            fingerprint = namePool.allocateFingerprint(getURI(), getLocalPart());
        }
        return fingerprint;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof NodeName) {
            NodeName n = (NodeName) other;
            if (fingerprint != -1 && n.hasFingerprint()) {
                return fingerprint == n.getFingerprint();
            }
            return getLocalPart().equals(n.getLocalPart()) && getURI().equals(n.getURI());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return qName.hashCode();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
