// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import java.util.function.Consumer;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

/**
 * A sequence iterator whose next() cannot fail.
 */
public interface UnfailingIterator extends SequenceIterator {

    @Override
    Item next();

    /**
     * Pass each remaining item to the consumer.
     */
    default void forEach(Consumer<? super Item> consumer) {
        Item item;
        while ((item = next()) != null) {
            consumer.accept(item);
        }
    }
}
