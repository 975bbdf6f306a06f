package com.welromex.ee.bytecode.iter;

import java.util.EnumSet;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.EnumSetTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.LookaheadIterator;

/**
 * This iterator implements a mapping of one item to another.
 * With respect to mapping: it must always return an item for each source item
 * (if it returns an item at all). The actual mapping is done in a sub-function.
 *
*/

public abstract class OneToOneMappingIterator implements
        SequenceIterator, LookaheadIterator, LastPositionFinder {

    /**
     * Must be a LookaheadIterator for hasNext and a LastPositionFinder for getLength; otherwise
     * those calls fail with a ClassCastException.
     */
    private SequenceIterator base;
    protected XPathContext context;

    /**
     * Set the base iterator and the dynamic context for this mapping iterator
     *
     * @param base    the underlying (base) iterator
     * @param context the dynamic context for XPath evaluation
     */

    public void setSequence(SequenceIterator base, XPathContext context) {
        this.base = base;
        this.context = context;
    }

    @Override
    public boolean hasNext() {
        // Valid because the mapping is one to one, so the base has another item exactly when this
        // iterator does.
        return ((LookaheadIterator) base).hasNext();
    }

    @Override
    public Item next() throws XPathException {
        Item nextSource = base.next();
        if (nextSource == null) {
            return null;
        }
        return map(nextSource);
    }

    protected abstract Item map(Item nextSource) throws XPathException;

    @Override
    public void close() {
        base.close();
    }

    /**
     * Get the last position (that is, the number of items in the sequence)
     */

    @Override
    public int getLength() throws XPathException {
        // The length equals the base length, since every source item maps to exactly one result.
        return ((LastPositionFinder) base).getLength();
    }

    @Override
    public EnumSet<Property> getProperties() {
        // Only lookahead and last-position capabilities carry over, and only when the base has
        // them.
        return EnumSetTool.intersect(
                base.getProperties(), EnumSet.of(Property.LAST_POSITION_FINDER, Property.LOOKAHEAD));
    }
}
