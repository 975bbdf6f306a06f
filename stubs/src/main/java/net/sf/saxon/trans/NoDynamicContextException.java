// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

/** Thrown when a value that needs the dynamic context is asked for during static evaluation. */
public class NoDynamicContextException extends XPathException {

    public NoDynamicContextException(String message) {
        super("Dynamic context missing: " + message);
    }
}
