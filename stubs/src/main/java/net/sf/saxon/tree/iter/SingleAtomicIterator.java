// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import net.sf.saxon.value.AtomicValue;

public class SingleAtomicIterator<T extends AtomicValue> implements AtomicIterator<T>, LookaheadIterator {

    private final T item;
    private boolean gone;

    public SingleAtomicIterator(T value) {
        this.item = value;
        this.gone = value == null;
    }

    @Override
    public boolean hasNext() {
        return !gone;
    }

    @Override
    public T next() {
        if (gone) {
            return null;
        }
        gone = true;
        return item;
    }
}
