/*
 * Wraps FocusTrackingIterator so that each operation it overrides runs while holding this
 * iterator's monitor, which lets several threads read or advance one shared focus.
 */
package com.welromex.ee.optim;

import java.util.EnumSet;

import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;

/**
 * Variant of FocusTrackingIterator that is thread-safe: uses synchronized methods to allow
 * it to be used from multiple threads.
 */

public class MultithreadedFocusTrackingIterator extends FocusTrackingIterator {

    /**
     * The base iterator goes to the superclass, which keeps all the state; this class adds only
     * locking.
     */
    public MultithreadedFocusTrackingIterator(SequenceIterator base) {
        super(base);
    }

    @Override
    public synchronized SequenceIterator getUnderlyingIterator() {
        return super.getUnderlyingIterator();
    }

    /**
     * Because next(), current() and position() share one lock, a reader cannot run in the middle
     * of an advance, so the item and position it sees come from the same step.
     */
    @Override
    public synchronized Item next() throws XPathException {
        return super.next();
    }

    @Override
    public synchronized Item current() {
        return super.current();
    }

    @Override
    public synchronized int position() {
        return super.position();
    }

    @Override
    public synchronized int getLength() throws XPathException {
        return super.getLength();
    }

    @Override
    public synchronized boolean hasNext() {
        return super.hasNext();
    }

    @Override
    public synchronized GroundedValue materialize() throws XPathException {
        // Materialization is delegated to the superclass while holding the lock on this iterator.
        return super.materialize();
    }

    @Override
    public synchronized GroundedValue getResidue() throws XPathException {
        return super.getResidue();
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    public synchronized EnumSet<Property> getProperties() {
        return super.getProperties();
    }

    /**
     * The arguments are passed through unchanged under the same lock as the navigation methods.
     */
    @Override
    public synchronized int getSiblingPosition(NodeInfo node, NodeTest nodeTest, int max) {
        return super.getSiblingPosition(node, nodeTest, max);
    }
}
