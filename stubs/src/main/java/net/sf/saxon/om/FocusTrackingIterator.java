// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;

public class FocusTrackingIterator implements FocusIterator {

    private final SequenceIterator base;
    // items read from the base ahead of the current position (for hasNext, getLength, getResidue)
    private final Deque<Item> pending = new ArrayDeque<>();
    private Item current;
    private int position = 0;
    private int last = -1;

    public FocusTrackingIterator(SequenceIterator base) {
        this.base = base;
    }

    public SequenceIterator getUnderlyingIterator() {
        return base;
    }

    @Override
    public Item next() throws XPathException {
        current = pending.isEmpty() ? base.next() : pending.poll();
        if (current == null) {
            position = -1;
        } else {
            position++;
        }
        return current;
    }

    @Override
    public Item current() {
        return current;
    }

    @Override
    public int position() {
        return position;
    }

    @Override
    public int getLength() throws XPathException {
        if (last == -1) {
            if (base instanceof LastPositionFinder && base.getProperties().contains(Property.LAST_POSITION_FINDER)) {
                last = ((LastPositionFinder) base).getLength();
            } else {
                Item item;
                while ((item = base.next()) != null) {
                    pending.add(item);
                }
                last = Math.max(position, 0) + pending.size();
            }
        }
        return last;
    }

    public boolean hasNext() {
        if (!pending.isEmpty()) {
            return true;
        }
        try {
            Item item = base.next();
            if (item == null) {
                return false;
            }
            pending.add(item);
            return true;
        } catch (XPathException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public GroundedValue materialize() throws XPathException {
        return getResidue();
    }

    public GroundedValue getResidue() throws XPathException {
        List<Item> items = new ArrayList<>(pending);
        pending.clear();
        Item item;
        while ((item = base.next()) != null) {
            items.add(item);
        }
        return new ZeroOrMore<>(items);
    }

    @Override
    public void close() {
        base.close();
    }

    @Override
    public EnumSet<Property> getProperties() {
        return EnumSet.noneOf(Property.class);
    }

    public int getSiblingPosition(NodeInfo node, NodeTest nodeTest, int max) {
        int pos = 1;
        AxisIterator preceding = node.iterateAxis(AxisInfo.PRECEDING_SIBLING, nodeTest);
        while (preceding.next() != null) {
            if (++pos >= max) {
                return max;
            }
        }
        return pos;
    }
}
