// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

/** Thrown when a feature is used that the licence in force does not allow. */
public class LicenseException extends RuntimeException {

    private final int reason;

    public LicenseException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
