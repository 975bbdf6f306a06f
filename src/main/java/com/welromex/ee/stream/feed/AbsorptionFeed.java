package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.TreeMap;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A feed for an operation that absorbs each streamed node it receives (reads its whole subtree),
 * computing a grounded value from it: for example a copy of the node. Grounded items are processed
 * at once by {@link #processGroundedItem}; a streamed parent node gets a {@link PendingItem}, which
 * is given the events of the node's content and delivers the value at the end of the node. Values
 * are written to the result feed in the order in which their items arrived.
 */
public abstract class AbsorptionFeed extends ItemFeed {

    /**
     * Sequence numbers are given in arrival order. nextToOutput is the lowest number not yet
     * written.
     */
    private int nextSequenceNumber = 0;
    private int nextToOutput = 0;
    /**
     * Absorbed nodes can nest, so the innermost pending item is on top and ends first.
     */
    private final Deque<PendingItem> pendingItems = new ArrayDeque<>();

    /**
     * Values that are complete but are waiting for an earlier value to be output, indexed by
     * sequence number
     */
    protected final TreeMap<Integer, Sequence> valuesReadyToBeOutput = new TreeMap<>();

    public AbsorptionFeed(ItemFeed result, XPathContext context) {
        super(result, context);
    }

    /**
     * Make the pending item that computes the value for a streamed node
     *
     * @param sequenceNr the sequence number of the node among the items received
     * @param node       the node
     * @return the pending item
     */
    protected abstract PendingItem makePendingItem(int sequenceNr, FleetingParentNode node);

    /**
     * Compute the value for an item that is not a streamed parent node
     *
     * @param item the item
     * @return the value
     * @throws XPathException if the computation fails
     */
    protected abstract Sequence processGroundedItem(Item item) throws XPathException;

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        nextSequenceNumber = 0;
        nextToOutput = 0;
        pendingItems.clear();
        valuesReadyToBeOutput.clear();
    }

    @Override
    public void append(Item item) throws XPathException {
        if (hasFailed()) {
            return;
        }
        // The item is numbered on arrival so that its value is written in turn, even while an
        // earlier node is still pending.
        int seq = nextSequenceNumber++;
        try {
            if (item instanceof FleetingParentNode) {
                // Streamed parent nodes must arrive through startSelectedParentNode. Receiving one
                // here is an internal error.
                throw new XPathException("Internal streaming error: a streamed node cannot be absorbed as an item", "SXST0067");
            }
            ready(seq, processGroundedItem(item));
        } catch (XPathException e) {
            dynamicError(e);
        }
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (hasFailed()) {
            return null;
        }
        // The node takes its number when it starts. For example, if node A gets 0 and an item
        // inside its content gets 1, value 1 waits until A ends.
        PendingItem pending = makePendingItem(nextSequenceNumber++, node);
        pendingItems.push(pending);
        return pending.getGatherer();
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // An end with nothing pending matches a start that was ignored after a failure.
        if (pendingItems.isEmpty()) {
            return;
        }
        PendingItem pending = pendingItems.pop();
        if (hasFailed()) {
            // After a failure, the pending value is discarded rather than delivered.
            pending.rollback();
            return;
        }
        try {
            ready(pending.getSequenceNumber(), pending.deliver());
        } catch (XPathException e) {
            dynamicError(e);
        }
    }

    /**
     * Record a completed value, and output all the values whose turn has come
     */
    private void ready(int sequenceNr, Sequence value) throws XPathException {
        valuesReadyToBeOutput.put(sequenceNr, value);
        Sequence next;
        // Example: with nextToOutput = 0 and values 1 and 2 already waiting, readying 0 writes 0,
        // 1 and 2 and leaves nextToOutput at 3.
        while ((next = valuesReadyToBeOutput.remove(nextToOutput)) != null) {
            SequenceIterator iter = next.iterate();
            Item item;
            while ((item = iter.next()) != null) {
                getNextOutputter().append(item);
            }
            nextToOutput++;
        }
    }

    @Override
    public void close() throws XPathException {
        // Items still pending at close never ended. They are rolled back, and their values are
        // never written.
        while (!pendingItems.isEmpty()) {
            pendingItems.pop().rollback();
        }
        super.close();
    }
}
