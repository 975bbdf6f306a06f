// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;

public interface GroundedValue extends Sequence {

    @Override
    Item head();

    @Override
    UnfailingIterator iterate();

    Item itemAt(int n);

    int getLength();

    GroundedValue subsequence(int start, int length);

    default Iterable<? extends Item> asIterable() {
        return () -> new java.util.Iterator<Item>() {
            private int pos = 0;

            @Override
            public boolean hasNext() {
                return pos < getLength();
            }

            @Override
            public Item next() {
                return itemAt(pos++);
            }
        };
    }

    default GroundedValue reduce() {
        return this;
    }

    @Override
    default GroundedValue materialize() {
        return this;
    }

    default CharSequence getStringValueCS() throws XPathException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < getLength(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(itemAt(i).getStringValueCS());
        }
        return sb;
    }

    default String getStringValue() throws XPathException {
        return getStringValueCS().toString();
    }

    default boolean effectiveBooleanValue() throws XPathException {
        int len = getLength();
        if (len == 0) {
            return false;
        }
        Item first = itemAt(0);
        if (first instanceof NodeInfo) {
            return true;
        }
        if (len == 1 && first != this) {
            return first.effectiveBooleanValue();
        }
        throw new XPathException("Effective boolean value is not defined for this sequence", "FORG0006");
    }
}
