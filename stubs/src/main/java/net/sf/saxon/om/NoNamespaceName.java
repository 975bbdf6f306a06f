// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

public class NoNamespaceName implements NodeName {

    private final String localName;
    private int fingerprint = -1;

    public NoNamespaceName(String localName) {
        this.localName = localName;
    }

    @Override
    public String getPrefix() {
        return "";
    }

    @Override
    public String getURI() {
        return "";
    }

    @Override
    public String getLocalPart() {
        return localName;
    }

    @Override
    public String getDisplayName() {
        return localName;
    }

    @Override
    public StructuredQName getStructuredQName() {
        return new StructuredQName("", "", localName);
    }

    @Override
    public boolean hasURI(String ns) {
        return ns.isEmpty();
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
            fingerprint = namePool.allocateFingerprint("", localName);
        }
        return fingerprint;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NodeName && ((NodeName) other).getLocalPart().equals(localName)
                && ((NodeName) other).getURI().isEmpty();
    }

    @Override
    public int hashCode() {
        return getStructuredQName().hashCode();
    }

    @Override
    public String toString() {
        return localName;
    }
}
