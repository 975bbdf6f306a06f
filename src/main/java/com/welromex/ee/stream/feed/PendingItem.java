package com.welromex.ee.stream.feed;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * The value that an {@link AbsorptionFeed} computes from a streamed node, while the events of the
 * node's content are arriving. The sequence number records the position of the node among the
 * items reaching the feed, so that values are output in that order even when they are completed
 * in a different order (a node ends after its selected descendants do).
 */
public abstract class PendingItem {

    /**
     * This is fixed when the node arrives, not when its value completes. It is the key that keeps
     * the output in input order, for example when an enclosing node finishes after a selected
     * descendant.
     */
    private final int sequenceNumber;

    public PendingItem(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Get the receiver that is to be given the events of the content of the node
     *
     * @return the receiver, or null if the events are not wanted
     * @throws XPathException if an error occurs
     */
    public abstract Receiver getGatherer() throws XPathException;

    /**
     * Abandon the computation, after a failure
     */
    public abstract void rollback();

    /**
     * Get the computed value, once all the events of the node have arrived
     *
     * @return the value
     * @throws XPathException if the computation failed
     */
    public abstract Sequence deliver() throws XPathException;
}
