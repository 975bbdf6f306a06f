// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

/**
 * One call of an integrated extension function.
 */
public abstract class ExtensionFunctionCall {

    /**
     * An object that the streaming code can use to evaluate the call in a stream, or null if there is none.
     */
    public Object getStreamingImplementation() {
        return null;
    }
}
