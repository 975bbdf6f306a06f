// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.z;

import java.util.ArrayList;

// Values are added in increasing order; a value not above the last one is not added.
public class MonotonicIntSet extends CollectionIntSet {

    private int last = Integer.MIN_VALUE;

    public MonotonicIntSet() {
        super(new ArrayList<>());
    }

    @Override
    public boolean add(int value) {
        if (!values.isEmpty() && value <= last) {
            return false;
        }
        last = value;
        return values.add(value);
    }

    @Override
    public boolean contains(int value) {
        return java.util.Collections.binarySearch((ArrayList<Integer>) values, value) >= 0;
    }

    @Override
    public IntSet union(IntSet other) {
        // the other set's values may lie below this set's last one, so the result is a general set
        IntSet result = new IntArraySet(this);
        result.addAll(other);
        return result;
    }

    @Override
    public IntSet copy() {
        MonotonicIntSet copy = new MonotonicIntSet();
        copy.addAll(this);
        return copy;
    }
}
