// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public class SequenceTool {

    public static Sequence[] makeSequenceArray(int length) {
        return new Sequence[length];
    }

    public static Sequence[] fromItems(Item... items) {
        Sequence[] seq = new Sequence[items.length];
        System.arraycopy(items, 0, seq, 0, items.length);
        return seq;
    }

    public static GroundedValue toGroundedValue(SequenceIterator iterator) throws XPathException {
        return iterator.materialize();
    }

    public static Sequence toLazySequence(SequenceIterator iterator) {
        return new LazySequence(iterator);
    }

    public static Item itemAt(Sequence sequence, int index) throws XPathException {
        if (sequence instanceof GroundedValue) {
            return ((GroundedValue) sequence).itemAt(index);
        }
        if (sequence instanceof MemoSequence) {
            return ((MemoSequence) sequence).itemAt(index);
        }
        return sequence.materialize().itemAt(index);
    }

    public static Item asItem(Sequence sequence) throws XPathException {
        if (sequence instanceof Item) {
            return (Item) sequence;
        }
        SequenceIterator iter = sequence.iterate();
        Item first = iter.next();
        if (first == null) {
            return null;
        }
        if (iter.next() != null) {
            throw new XPathException("Sequence contains more than one item");
        }
        return first;
    }
}
