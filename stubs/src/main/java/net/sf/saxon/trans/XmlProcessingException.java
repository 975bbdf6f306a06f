// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.s9api.XmlProcessingError;

/** An XmlProcessingError made from an XPathException. */
public class XmlProcessingException implements XmlProcessingError {

    private final XPathException exception;
    private boolean isWarning;
    private String fatalErrorMessage;

    public XmlProcessingException(XPathException exception) {
        this.exception = exception;
    }

    public XPathException getXPathException() {
        return exception;
    }

    public String getMessage() {
        return exception.getMessage();
    }

    public XmlProcessingException asWarning() {
        XmlProcessingException e = new XmlProcessingException(exception);
        e.isWarning = true;
        return e;
    }

    public void setWarning(boolean warning) {
        this.isWarning = warning;
    }

    @Override
    public boolean isWarning() {
        return isWarning;
    }

    @Override
    public void setFatal(String message) {
        this.fatalErrorMessage = message;
    }

    @Override
    public String toString() {
        return exception.getMessage();
    }
}
