// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.sf.saxon.trans.XPathException;

public interface SequenceIterator {

    Item next() throws XPathException;

    default void close() {
    }

    default EnumSet<Property> getProperties() {
        return EnumSet.noneOf(Property.class);
    }

    default GroundedValue materialize() throws XPathException {
        List<Item> items = new ArrayList<>();
        Item item;
        while ((item = next()) != null) {
            items.add(item);
        }
        return items.size() == 1 ? items.get(0) : new ZeroOrMore<>(items);
    }

    default void forEachOrFail(ItemConsumer<? super Item> consumer) throws XPathException {
        Item item;
        while ((item = next()) != null) {
            consumer.accept(item);
        }
    }

    enum Property {
        GROUNDED, LAST_POSITION_FINDER, LOOKAHEAD
    }
}
