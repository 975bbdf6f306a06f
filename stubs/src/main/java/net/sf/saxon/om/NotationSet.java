// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

public interface NotationSet {
    boolean isDeclaredNotation(String uri, String local);
}
