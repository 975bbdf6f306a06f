// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.tree.iter.UnfailingIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.trans.XPathException;

public class ZeroOrMore<T extends Item> implements GroundedValue {

    private final List<T> content;

    public ZeroOrMore(List<T> content) {
        this.content = content;
    }

    @SuppressWarnings("unchecked")
    public ZeroOrMore(SequenceIterator iter) throws XPathException {
        content = new ArrayList<>();
        Item item;
        while ((item = iter.next()) != null) {
            content.add((T) item);
        }
    }

    public static <T extends Item> ZeroOrMore<T> empty() {
        return new ZeroOrMore<>(Collections.<T>emptyList());
    }

    @Override
    public T head() {
        return content.isEmpty() ? null : content.get(0);
    }

    @Override
    public UnfailingIterator iterate() {
        return new UnfailingIterator() {
            private int pos = 0;

            @Override
            public Item next() {
                return pos < content.size() ? content.get(pos++) : null;
            }
        };
    }

    @Override
    public T itemAt(int n) {
        return n >= 0 && n < content.size() ? content.get(n) : null;
    }

    @Override
    public int getLength() {
        return content.size();
    }

    @Override
    public GroundedValue subsequence(int start, int length) {
        int from = Math.max(0, start);
        int to = (int) Math.min(content.size(), Math.max(from, (long) start + length));
        return new ZeroOrMore<>(new ArrayList<>(content.subList(from, to)));
    }
}
