// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

public interface IdentityComparable {
    boolean isIdentical(IdentityComparable other);

    int identityHashCode();
}
