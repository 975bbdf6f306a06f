// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.option.exslt;

/**
 * Holder of the EXSLT extension functions of this module, bound by class; the project calls none
 * of them directly, so the stand-in holds none.
 */
public final class Random {

    private Random() {
    }
}
