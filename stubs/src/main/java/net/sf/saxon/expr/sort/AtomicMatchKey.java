// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

/** A key for matching atomic values: two values are equal under the comparison rules when their keys are equal. */
public interface AtomicMatchKey {
}
