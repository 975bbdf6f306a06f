// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.trans.XPathException;

public class ValidationException extends XPathException {

    private ValidationFailure failure;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(Exception exception) {
        super(exception);
    }

    public ValidationException(ValidationFailure failure) {
        super(failure.getMessage());
        this.failure = failure;
        if (failure.getErrorCodeQName() != null) {
            setErrorCodeQName(failure.getErrorCodeQName());
        }
    }

    public ValidationFailure getValidationFailure() {
        if (failure == null) {
            failure = new ValidationFailure(getMessage());
            if (getErrorCodeQName() != null) {
                failure.setErrorCodeQName(getErrorCodeQName());
            }
        }
        return failure;
    }
}
