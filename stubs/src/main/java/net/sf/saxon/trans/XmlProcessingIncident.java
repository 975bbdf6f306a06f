// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.XmlProcessingError;

/** An error or warning described by a message, an error code and a location. */
public class XmlProcessingIncident implements XmlProcessingError {

    private final String message;
    private String errorCode;
    private Location location = Loc.NONE;
    private Throwable cause;
    private boolean isWarning;
    private String fatalErrorMessage;

    public XmlProcessingIncident(String message) {
        this.message = message;
    }

    public XmlProcessingIncident(String message, String errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public XmlProcessingIncident(String message, String errorCode, Location location) {
        this.message = message;
        this.errorCode = errorCode;
        this.location = location;
    }

    public XmlProcessingIncident asWarning() {
        isWarning = true;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCodeLocalPart() {
        return errorCode;
    }

    public Location getLocation() {
        return location;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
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
        return message;
    }
}
