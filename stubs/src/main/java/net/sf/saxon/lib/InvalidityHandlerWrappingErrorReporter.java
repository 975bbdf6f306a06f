// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingIncident;

public class InvalidityHandlerWrappingErrorReporter implements InvalidityHandler {

    private final ErrorReporter errorReporter;

    public InvalidityHandlerWrappingErrorReporter(ErrorReporter reporter) {
        this.errorReporter = reporter;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    @Override
    public void startReporting(String systemId) throws XPathException {
    }

    @Override
    public void reportInvalidity(Invalidity failure) throws XPathException {
        Loc loc = new Loc(failure.getSystemId(), failure.getLineNumber(), failure.getColumnNumber());
        String code = failure.getErrorCode() == null ? "FORG0001" : failure.getErrorCode();
        errorReporter.report(new XmlProcessingIncident(failure.getMessage(), code, loc));
    }

    @Override
    public Sequence endReporting() throws XPathException {
        return null;
    }
}
