// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.s9api;

public class SaxonApiException extends Exception {

    public SaxonApiException(String message) {
        super(message);
    }

    public SaxonApiException(Throwable cause) {
        super(cause);
    }

    public SaxonApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
