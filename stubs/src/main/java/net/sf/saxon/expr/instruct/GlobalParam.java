// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

/** A global parameter: a global variable whose value may be supplied from outside. */
public class GlobalParam extends GlobalVariable {

    public GlobalParam() {
    }
}
