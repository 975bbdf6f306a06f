// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

/** Thrown to stop the parsing of a document before its end. */
public class QuitParsingException extends XPathException {

    public QuitParsingException() {
        super("No more input required", "SXQP0001");
    }
}
