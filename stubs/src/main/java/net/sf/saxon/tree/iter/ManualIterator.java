// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A focus whose context item and position are set by hand rather than by iterating.
 */
public class ManualIterator implements FocusIterator, LookaheadIterator, LastPositionFinder {

    private Item item;
    private int position;
    private LastPositionFinder lastPositionFinder;

    public ManualIterator() {
        this.item = null;
        this.position = 0;
    }

    public ManualIterator(Item value) {
        this.item = value;
        this.position = 1;
    }

    public ManualIterator(Item value, int position) {
        this.item = value;
        this.position = position;
    }

    public void setContextItem(Item value) {
        this.item = value;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void incrementPosition() {
        position++;
    }

    public void setLastPositionFinder(LastPositionFinder finder) {
        this.lastPositionFinder = finder;
    }

    @Override
    public boolean hasNext() {
        try {
            return position < getLength();
        } catch (XPathException e) {
            return false;
        }
    }

    /**
     * The focus is moved by hand (setContextItem, incrementPosition), not by next().
     */
    @Override
    public Item next() {
        return null;
    }

    @Override
    public Item current() {
        return item;
    }

    @Override
    public int position() {
        return position;
    }

    @Override
    public int getLength() throws XPathException {
        if (lastPositionFinder == null) {
            throw new XPathException("last() is not available for this focus");
        }
        return lastPositionFinder.getLength();
    }
}
