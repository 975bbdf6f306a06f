// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

public class MissingComponentException extends RuntimeException {

    public MissingComponentException(String message) {
        super(message);
    }
}
