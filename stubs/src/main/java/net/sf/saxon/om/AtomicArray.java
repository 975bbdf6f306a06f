// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.value.AtomicValue;

public class AtomicArray implements AtomicSequence {

    private final List<AtomicValue> content;

    public AtomicArray(List<AtomicValue> content) {
        this.content = content;
    }

    public AtomicArray(SequenceIterator iter) throws XPathException {
        content = new ArrayList<>();
        Item item;
        while ((item = iter.next()) != null) {
            content.add((AtomicValue) item);
        }
    }

    @Override
    public AtomicValue head() {
        return content.isEmpty() ? null : content.get(0);
    }

    @Override
    public AtomicIterator<AtomicValue> iterate() {
        Iterator<AtomicValue> it = content.iterator();
        return () -> it.hasNext() ? it.next() : null;
    }

    @Override
    public AtomicValue itemAt(int n) {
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
        return new AtomicArray(new ArrayList<>(content.subList(from, to)));
    }

    @Override
    public CharSequence getCanonicalLexicalRepresentation() {
        StringBuilder sb = new StringBuilder();
        for (AtomicValue v : content) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(v.getCanonicalLexicalRepresentation());
        }
        return sb;
    }

    @Override
    public Comparable<?> getSchemaComparable() {
        List<Comparable<?>> parts = new ArrayList<>();
        for (AtomicValue v : content) {
            parts.add(v.getSchemaComparable());
        }
        return new ListComparable(parts);
    }

    @Override
    public CharSequence getStringValueCS() {
        StringBuilder sb = new StringBuilder();
        for (AtomicValue v : content) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(v.getStringValueCS());
        }
        return sb;
    }

    @Override
    public String getStringValue() {
        return getStringValueCS().toString();
    }

    @Override
    public Iterator<AtomicValue> iterator() {
        return content.iterator();
    }

    // Schema comparison of lists: equal when the items are pairwise equal.
    private static final class ListComparable implements Comparable<ListComparable> {
        private final List<Comparable<?>> parts;

        ListComparable(List<Comparable<?>> parts) {
            this.parts = parts;
        }

        @Override
        public int compareTo(ListComparable o) {
            return equals(o) ? 0 : Integer.compare(parts.size(), o.parts.size()) != 0
                    ? Integer.compare(parts.size(), o.parts.size()) : 1;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ListComparable && parts.equals(((ListComparable) o).parts);
        }

        @Override
        public int hashCode() {
            return parts.hashCode();
        }
    }
}
