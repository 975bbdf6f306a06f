// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

/** Wraps an XPathException where a checked exception cannot be thrown. */
public class UncheckedXPathException extends RuntimeException {

    private final XPathException cause;

    public UncheckedXPathException(XPathException cause) {
        super(cause.getMessage(), cause);
        this.cause = cause;
    }

    public XPathException getXPathException() {
        return cause;
    }
}
