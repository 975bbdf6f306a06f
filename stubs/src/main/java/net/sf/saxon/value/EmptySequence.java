// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;

public final class EmptySequence<T extends Item> implements GroundedValue {

    private static final EmptySequence<?> THE_INSTANCE = new EmptySequence<>();

    private EmptySequence() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends Item> EmptySequence<T> getInstance() {
        return (EmptySequence<T>) THE_INSTANCE;
    }

    @Override
    public T head() {
        return null;
    }

    @Override
    public UnfailingIterator iterate() {
        return EmptyIterator.getInstance();
    }

    @Override
    public T itemAt(int n) {
        return null;
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public GroundedValue subsequence(int start, int length) {
        return this;
    }

    @Override
    public CharSequence getStringValueCS() {
        return "";
    }

    @Override
    public String getStringValue() {
        return "";
    }

    @Override
    public boolean effectiveBooleanValue() {
        return false;
    }

    @Override
    public String toString() {
        return "()";
    }
}
