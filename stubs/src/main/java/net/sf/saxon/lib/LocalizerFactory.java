// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

/**
 * Supplies the language-specific parts of number and date formatting.
 */
public abstract class LocalizerFactory {
}
