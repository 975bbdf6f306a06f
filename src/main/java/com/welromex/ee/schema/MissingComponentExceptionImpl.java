package com.welromex.ee.schema;

import net.sf.saxon.trans.Err;
import net.sf.saxon.type.MissingComponentException;

/**
 * The exception thrown when a reference from one schema component to another is followed, and
 * the target component is not present.
 */

public class MissingComponentExceptionImpl extends MissingComponentException {

    private final ComponentReference reference;

    /**
     * The reference must carry a target name, because the message is built from it; the reference
     * is kept for callers that need more detail.
     */
    public MissingComponentExceptionImpl(ComponentReference reference) {
        super("Missing schema component: " + Err.wrap(reference.getTargetComponentName().getDisplayName()) +
                      " has been referenced but not declared");
        this.reference = reference;
    }

    public ComponentReference getReference() {
        return reference;
    }
}
