// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

public enum FunctionStreamability {
    UNCLASSIFIED, ABSORBING, INSPECTION, FILTER, SHALLOW_DESCENT, DEEP_DESCENT, ASCENT
}
