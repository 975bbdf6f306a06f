// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

public enum Affinity {
    SAME_TYPE, SUBSUMES, SUBSUMED_BY, OVERLAPS, DISJOINT
}
