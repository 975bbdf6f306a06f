// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.UnfailingIterator;

/**
 * The ascending sequence of integers from start to end inclusive.
 */
public class IntegerRange implements GroundedValue {

    private final long start;
    private final long end;

    public IntegerRange(long start, long end) {
        // Not checked here, while Saxon rejects an end below the start and lengths past
        // Integer.MAX_VALUE.
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    @Override
    public Int64Value head() {
        return new Int64Value(start);
    }

    @Override
    public UnfailingIterator iterate() {
        return new UnfailingIterator() {
            private long next = start;

            @Override
            public Item next() {
                return next <= end ? new Int64Value(next++) : null;
            }
        };
    }

    @Override
    public Int64Value itemAt(int n) {
        return n >= 0 && start + n <= end ? new Int64Value(start + n) : null;
    }

    @Override
    public int getLength() {
        return (int) (end - start + 1);
    }

    @Override
    public GroundedValue subsequence(int from, int length) {
        long s = start + Math.max(from, 0);
        long e = Math.min(end, start + (long) from + length - 1);
        return s > e ? EmptySequence.getInstance() : new IntegerRange(s, e);
    }
}
