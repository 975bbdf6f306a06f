package com.welromex.ee.stream;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * A group iterator whose state is set from outside rather than computed by iterating over a
 * population: it is used when the groups of xsl:for-each-group are formed as the streamed input
 * arrives, and to hold a copy of the state of another group iterator (the current group and
 * grouping key) for use in another thread. As a focus iterator, its current item is the first
 * item of the current group.
 */
public class ManualGroupIterator extends ManualIterator implements GroupIterator {

    private List<Item> currentGroup = new ArrayList<>();
    private AtomicSequence currentGroupingKey;

    /**
     * Create the iterator
     *
     * @param firstItem the first item of the current group
     * @param position  the position of the current group among the groups
     */
    public ManualGroupIterator(Item firstItem, int position) {
        super(firstItem, position);
    }

    /**
     * Start a new current group
     *
     * @param item the first item of the group
     */
    public void startNewCurrentGroup(Item item) {
        // A fresh list, rather than clearing the old one, leaves lists passed to setCurrentGroup
        // and earlier iterators over the previous group unchanged.
        currentGroup = new ArrayList<>();
        currentGroup.add(item);
        // The focus is set to the group's first item, so current() always gives the first item of
        // the current group.
        setContextItem(item);
    }

    /**
     * Add an item to the current group
     *
     * @param item the item
     */
    public void appendToCurrentGroup(Item item) {
        currentGroup.add(item);
    }

    public void setCurrentGroup(List<Item> group) {
        // The list is kept by reference: later appends to the group also change the caller's list.
        currentGroup = group;
    }

    public void setCurrentGroupingKey(AtomicSequence key) {
        currentGroupingKey = key;
    }

    /**
     * Get the value of current-grouping-key()
     *
     * @return the grouping key of the current group
     */
    public AtomicSequence getCurrentGroupingKey() {
        return currentGroupingKey;
    }

    /**
     * Get the value of current-group()
     *
     * @return an iterator over the items of the current group
     */
    public SequenceIterator iterateCurrentGroup() {
        return new ListIterator<>(currentGroup);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends GroupIterator> T getSnapShot(XPathContext context) {
        ManualGroupIterator copy = new ManualGroupIterator(current(), position());
        // The group list is copied so that items appended later in this thread do not appear in
        // the snapshot. The items themselves and the key are shared.
        copy.setCurrentGroup(new ArrayList<>(currentGroup));
        copy.setCurrentGroupingKey(currentGroupingKey);
        return (T) copy;
    }
}
