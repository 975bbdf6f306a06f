// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.z;

public class IntHashSet extends CollectionIntSet {

    public IntHashSet() {
        super(new java.util.HashSet<Integer>());
    }

    public IntHashSet(int capacity) {
        super(new java.util.HashSet<>(capacity));
    }

    @Override
    public IntSet copy() {
        IntHashSet copy = new IntHashSet();
        copy.addAll(this);
        return copy;
    }
}
