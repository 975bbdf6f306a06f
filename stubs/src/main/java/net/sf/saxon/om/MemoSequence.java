// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.trans.XPathException;

public class MemoSequence implements Sequence {

    private final SequenceIterator inputIterator;
    private final List<Item> reservoir = new ArrayList<>();
    private boolean exhausted;

    public MemoSequence(SequenceIterator iterator) {
        this.inputIterator = iterator;
    }

    @Override
    public Item head() throws XPathException {
        return itemAt(0);
    }

    @Override
    public SequenceIterator iterate() {
        return new ProgressiveIterator(this);
    }

    public synchronized Item itemAt(int n) throws XPathException {
        if (n < 0) {
            return null;
        }
        while (reservoir.size() <= n && !exhausted) {
            Item i = inputIterator.next();
            if (i == null) {
                exhausted = true;
            } else {
                reservoir.add(i);
            }
        }
        return n < reservoir.size() ? reservoir.get(n) : null;
    }

    public static class ProgressiveIterator implements SequenceIterator {

        private final MemoSequence container;
        private int position = 0;

        public ProgressiveIterator(MemoSequence container) {
            this.container = container;
        }

        public MemoSequence getMemoSequence() {
            return container;
        }

        @Override
        public Item next() throws XPathException {
            Item i = container.itemAt(position);
            if (i != null) {
                position++;
            }
            return i;
        }
    }
}
