// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

public interface NodeName {

    String getPrefix();

    String getURI();

    String getLocalPart();

    String getDisplayName();

    StructuredQName getStructuredQName();

    boolean hasURI(String ns);

    boolean hasFingerprint();

    int getFingerprint();

    int obtainFingerprint(NamePool namePool);
}
