// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

public enum VisibilityProvenance {
    DEFAULTED
}
