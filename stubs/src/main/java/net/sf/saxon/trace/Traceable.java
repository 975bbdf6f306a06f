// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trace;

/**
 * Marks a construct that a TraceListener can be told about.
 */
public interface Traceable {
}
