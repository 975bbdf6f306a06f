package com.welromex.serialize;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.query.SequenceWrapper;

/**
 * The SequenceWrapper used when the saxon:wrap-result-sequence serialization property is set.
 */

public class SequenceWrapperPE extends SequenceWrapper {

    /**
     * All wrapping behaviour is inherited unchanged from SequenceWrapper.
     */
    public SequenceWrapperPE(Receiver destination) {
        super(destination);
    }
}
