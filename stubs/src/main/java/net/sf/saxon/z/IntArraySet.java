// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.z;

public class IntArraySet extends CollectionIntSet {

    public IntArraySet() {
        super(new java.util.TreeSet<Integer>());
    }

    public IntArraySet(IntSet content) {
        this();
        addAll(content);
    }

    @Override
    public IntSet copy() {
        IntArraySet copy = new IntArraySet();
        copy.addAll(this);
        return copy;
    }
}
