// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

public class QNameException extends Exception {
    public QNameException(String message) {
        super(message);
    }
}
