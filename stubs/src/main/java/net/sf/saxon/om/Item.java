// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;

public interface Item extends GroundedValue {

    @Override
    String getStringValue();

    @Override
    CharSequence getStringValueCS();

    AtomicSequence atomize() throws XPathException;

    @Override
    default Item head() {
        return this;
    }

    @Override
    default UnfailingIterator iterate() {
        return new ZeroOrOne<>(this).iterate();
    }

    @Override
    default Item itemAt(int n) {
        return n == 0 ? this : null;
    }

    @Override
    default int getLength() {
        return 1;
    }

    @Override
    default GroundedValue subsequence(int start, int length) {
        return start <= 0 && start + length > 0 ? this : ZeroOrMore.empty();
    }
}
