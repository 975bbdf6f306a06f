package com.welromex.ee.trans;

import net.sf.saxon.trans.XPathException;

/**
 * The outcome of a task run in another thread: either its result, or the exception that it failed
 * with, to be rethrown in the thread that collects the outcome.
 *
 * @param <T> the type of the result
 */

public class Outcome<T> {

    private final T result;
    private final Exception exception;

    /**
     * A null exception marks success, even when the result itself is null.
     */
    public Outcome(T result) {
        this.result = result;
        this.exception = null;
    }

    public Outcome(Exception exception) {
        this.result = null;
        this.exception = exception;
    }

    /**
     * Get the result of the task
     *
     * @return the result
     * @throws XPathException the exception that the task failed with, wrapped if need be
     */

    public T getResult() throws XPathException {
        // An XPathException is rethrown unchanged, keeping its error code; any other exception is
        // wrapped.
        if (exception instanceof XPathException) {
            throw (XPathException) exception;
        } else if (exception != null) {
            throw new XPathException(exception);
        }
        return result;
    }
}
