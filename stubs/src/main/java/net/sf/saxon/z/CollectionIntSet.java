// Stand-in helper: an IntSet held in a java.util collection, shared by the set classes here.
package net.sf.saxon.z;

import java.util.Collection;
import java.util.Iterator;

abstract class CollectionIntSet implements IntSet {

    protected final Collection<Integer> values;

    protected CollectionIntSet(Collection<Integer> values) {
        this.values = values;
    }

    @Override
    public boolean add(int value) {
        return values.add(value);
    }

    @Override
    public boolean contains(int value) {
        return values.contains(value);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public IntIterator iterator() {
        Iterator<Integer> it = values.iterator();
        return new IntIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public int next() {
                return it.next();
            }
        };
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CollectionIntSet && values.containsAll(((CollectionIntSet) other).values)
                && ((CollectionIntSet) other).values.containsAll(values);
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (int v : values) {
            h += v;
        }
        return h;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
