package com.welromex.ee.stream;

import net.sf.saxon.expr.instruct.UserFunction;

/**
 * A user-defined function declared with a streamability category other than unclassified: when
 * its first argument is streamed, its body is evaluated in inverted form.
 */
public class StreamableUserFunction extends UserFunction {

    private ComponentInversion inversion;

    /**
     * Make the inverted form of the body, if not already made
     */
    public synchronized void makeInversion() {
        // Synchronized, so callers that arrive together build the inversion only once; later calls
        // keep the first one.
        if (inversion == null) {
            inversion = new ComponentInversion(getBody(), getStackFrameMap());
        }
    }

    /**
     * Null until makeInversion has run.
     */
    public ComponentInversion getInversion() {
        return inversion;
    }
}
