// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import net.sf.saxon.value.AtomicValue;

public interface AtomicIterator<T extends AtomicValue> extends UnfailingIterator {
    @Override
    T next();
}
