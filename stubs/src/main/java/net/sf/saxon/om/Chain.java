// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.tree.iter.UnfailingIterator;

public class Chain implements GroundedValue {

    private final List<Item> items = new ArrayList<>();

    public Chain(List<GroundedValue> values) {
        for (GroundedValue v : values) {
            for (int i = 0; i < v.getLength(); i++) {
                items.add(v.itemAt(i));
            }
        }
    }

    public void append(Item item) {
        items.add(item);
    }

    @Override
    public Item head() {
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public UnfailingIterator iterate() {
        return new ZeroOrMore<>(new ArrayList<>(items)).iterate();
    }

    @Override
    public Item itemAt(int n) {
        return n >= 0 && n < items.size() ? items.get(n) : null;
    }

    @Override
    public int getLength() {
        return items.size();
    }

    @Override
    public GroundedValue subsequence(int start, int length) {
        return new ZeroOrMore<>(items).subsequence(start, length);
    }
}
