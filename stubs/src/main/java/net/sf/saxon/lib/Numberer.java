// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

/**
 * Formats numbers and dates in words for one language.
 */
public interface Numberer {
}
