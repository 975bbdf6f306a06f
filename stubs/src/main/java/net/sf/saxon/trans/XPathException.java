// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.XmlProcessingError;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

public class XPathException extends TransformerException {

    private StructuredQName errorCode;
    private Location location;
    private transient XPathContext context;
    private Sequence errorObject;
    private boolean isTypeError = false;
    private boolean isStaticError = false;
    private boolean isGlobalError = false;
    private boolean hasBeenReported = false;

    public XPathException(String message) {
        super(message);
    }

    public XPathException(Throwable err) {
        super(err);
    }

    public XPathException(String message, Throwable err) {
        super(message, err);
    }

    public XPathException(String message, String errorCode) {
        super(message);
        setErrorCode(errorCode);
    }

    public XPathException(String message, String errorCode, Location location) {
        super(message);
        setErrorCode(errorCode);
        setLocation(location);
    }

    public XPathException(String message, String errorCode, XPathContext context) {
        super(message);
        setErrorCode(errorCode);
        this.context = context;
    }

    public static XPathException makeXPathException(Exception err) {
        if (err instanceof XPathException) {
            return (XPathException) err;
        } else if (err.getCause() instanceof XPathException) {
            return (XPathException) err.getCause();
        } else if (err instanceof TransformerException) {
            XPathException xe = new XPathException(err.getMessage(), err);
            xe.setLocator(((TransformerException) err).getLocator());
            return xe;
        }
        return new XPathException(err);
    }

    public static XPathException fromXmlProcessingError(XmlProcessingError error) {
        if (error instanceof XmlProcessingException) {
            return ((XmlProcessingException) error).getXPathException();
        } else if (error instanceof XmlProcessingIncident) {
            XmlProcessingIncident incident = (XmlProcessingIncident) error;
            XPathException e = new XPathException(incident.getMessage(), incident.getErrorCodeLocalPart(),
                                                  incident.getLocation());
            if (incident.getCause() != null) {
                e.initCause(incident.getCause());
            }
            return e;
        }
        return new XPathException(String.valueOf(error));
    }

    public void setXPathContext(XPathContext context) {
        this.context = context;
    }

    public XPathContext getXPathContext() {
        return context;
    }

    public void maybeSetContext(XPathContext context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    private net.sf.saxon.expr.Expression failingExpression;

    public void maybeSetFailingExpression(net.sf.saxon.expr.Expression failingExpression) {
        if (this.failingExpression == null) {
            this.failingExpression = failingExpression;
        }
        maybeSetLocation(failingExpression.getLocation());
    }

    public void setLocation(Location location) {
        this.location = location == null ? null : location.saveLocation();
        super.setLocator(this.location);
    }

    @Override
    public void setLocator(SourceLocator locator) {
        if (locator == null || locator instanceof Location) {
            setLocation((Location) locator);
        } else {
            setLocation(new Loc(locator));
        }
    }

    public Location getLocation() {
        return location;
    }

    public void maybeSetLocation(Location here) {
        if (here != null && (location == null || location.getLineNumber() == -1)) {
            setLocation(here);
        }
    }

    public void setErrorCode(String code) {
        if (code != null) {
            errorCode = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", code);
        }
    }

    public void maybeSetErrorCode(String code) {
        if (errorCode == null && code != null) {
            setErrorCode(code);
        }
    }

    public void setErrorCodeQName(StructuredQName code) {
        this.errorCode = code;
    }

    public StructuredQName getErrorCodeQName() {
        return errorCode;
    }

    public String getErrorCodeLocalPart() {
        return errorCode == null ? null : errorCode.getLocalPart();
    }

    public void setErrorObject(Sequence value) {
        this.errorObject = value;
    }

    public void setIsTypeError(boolean is) {
        this.isTypeError = is;
    }

    public void setIsStaticError(boolean is) {
        this.isStaticError = is;
    }

    public void setIsGlobalError(boolean is) {
        this.isGlobalError = is;
    }

    public boolean isGlobalError() {
        return isGlobalError;
    }

    public void setHasBeenReported(boolean reported) {
        this.hasBeenReported = reported;
    }

    public boolean hasBeenReported() {
        return hasBeenReported;
    }
}
