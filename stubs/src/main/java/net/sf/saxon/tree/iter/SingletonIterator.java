// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;

public class SingletonIterator<T extends Item> implements UnfailingIterator, LookaheadIterator {

    private final T item;
    private boolean gone;

    private SingletonIterator(T value) {
        this.item = value;
    }

    public static <U extends Item> UnfailingIterator makeIterator(U item) {
        if (item == null) {
            return EmptyIterator.emptyIterator();
        }
        return new SingletonIterator<>(item);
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
