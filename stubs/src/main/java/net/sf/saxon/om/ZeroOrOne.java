// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.tree.iter.UnfailingIterator;

public class ZeroOrOne<T extends Item> implements GroundedValue {

    private final T item;

    public ZeroOrOne(T item) {
        this.item = item;
    }

    public static <T extends Item> ZeroOrOne<T> empty() {
        return new ZeroOrOne<>(null);
    }

    @Override
    public T head() {
        return item;
    }

    @Override
    public UnfailingIterator iterate() {
        return new UnfailingIterator() {
            private boolean done = item == null;

            @Override
            public Item next() {
                if (done) {
                    return null;
                }
                done = true;
                return item;
            }
        };
    }

    @Override
    public T itemAt(int n) {
        return n == 0 ? item : null;
    }

    @Override
    public int getLength() {
        return item == null ? 0 : 1;
    }

    @Override
    public GroundedValue subsequence(int start, int length) {
        return item != null && start <= 0 && start + length > 0 ? this : empty();
    }

    @Override
    public GroundedValue reduce() {
        return item == null ? ZeroOrMore.empty() : item;
    }
}
