// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.z;

public class IntRangeSet extends CollectionIntSet {

    public IntRangeSet() {
        super(new java.util.TreeSet<Integer>());
    }

    @Override
    public IntSet copy() {
        IntRangeSet copy = new IntRangeSet();
        copy.addAll(this);
        return copy;
    }
}
