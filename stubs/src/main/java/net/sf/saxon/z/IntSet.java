// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.z;

public interface IntSet {

    boolean add(int value);

    boolean contains(int value);

    int size();

    IntIterator iterator();

    IntSet copy();

    default boolean isEmpty() {
        return size() == 0;
    }

    default boolean addAll(IntSet other) {
        boolean changed = false;
        IntIterator it = other.iterator();
        while (it.hasNext()) {
            changed |= add(it.next());
        }
        return changed;
    }

    default IntSet union(IntSet other) {
        IntSet result = copy();
        result.addAll(other);
        return result;
    }
}
