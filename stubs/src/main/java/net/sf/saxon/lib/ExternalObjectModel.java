// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

/**
 * A tree model from outside the engine that can be registered with a Configuration.
 */
public interface ExternalObjectModel {
}
