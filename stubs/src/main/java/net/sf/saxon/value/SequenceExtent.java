// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;

public class SequenceExtent implements GroundedValue {

    private final List<? extends Item> value;

    public SequenceExtent(List<? extends Item> list) {
        this.value = list;
    }

    public static GroundedValue makeSequenceExtent(SequenceIterator iter) throws XPathException {
        List<Item> list = new ArrayList<>();
        Item item;
        while ((item = iter.next()) != null) {
            list.add(item);
        }
        return makeSequenceExtent(list);
    }

    public static GroundedValue makeSequenceExtent(List<? extends Item> input) {
        if (input.isEmpty()) {
            return EmptySequence.getInstance();
        } else if (input.size() == 1) {
            return input.get(0);
        }
        return new SequenceExtent(input);
    }

    @Override
    public Item head() {
        return value.isEmpty() ? null : value.get(0);
    }

    @Override
    public UnfailingIterator iterate() {
        return new ListIterator<>(value);
    }

    @Override
    public Item itemAt(int n) {
        return n >= 0 && n < value.size() ? value.get(n) : null;
    }

    @Override
    public int getLength() {
        return value.size();
    }

    @Override
    public GroundedValue subsequence(int start, int length) {
        int from = Math.max(start, 0);
        int to = (int) Math.min((long) start + length, value.size());
        return from >= to ? EmptySequence.getInstance() : makeSequenceExtent(new ArrayList<>(value.subList(from, to)));
    }
}
