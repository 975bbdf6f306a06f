// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.jiter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A Java iterator over a single object.
 */
public class MonoIterator<T> implements Iterator<T> {

    private final T thing;
    private boolean gone = false;

    public MonoIterator(T thing) {
        this.thing = thing;
    }

    @Override
    public boolean hasNext() {
        return !gone;
    }

    @Override
    public T next() {
        if (gone) {
            throw new NoSuchElementException();
        }
        gone = true;
        return thing;
    }
}
