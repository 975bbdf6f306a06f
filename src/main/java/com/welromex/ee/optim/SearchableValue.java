package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * A sequence held in memory that can be searched for the items whose key (the value of a
 * given expression evaluated with the item as context) matches one of a set of atomic values.
 * Small sequences are searched sequentially ({@link SmallSearchableValue}); larger ones are
 * indexed on first use of each key expression ({@link IndexedValue}).
 */

public abstract class SearchableValue implements GroundedValue {

    /**
     * Sequences of up to this many items are searched sequentially rather than indexed
     */
    private static final int SMALL = 8;

    /**
     * The items of the sequence: the first {@link #end} positions of the array are used
     */
    Item[] value;
    /**
     * Only the first end positions of value hold items.
     */
    int end;

    /**
     * Make a searchable value holding the items delivered by an iterator
     *
     * @param iter an iterator over the items, which is consumed
     * @return the searchable value
     * @throws XPathException if evaluation of the items fails
     */

    public static SearchableValue makeSearchableValue(SequenceIterator iter) throws XPathException {
        List<Item> items = new ArrayList<>();
        // The iterator is consumed completely, and any failure during evaluation is thrown from
        // here.
        iter.forEachOrFail(items::add);
        Item[] array = items.toArray(new Item[0]);
        // For example, 8 items are searched sequentially, while 9 items are indexed.
        if (array.length <= SMALL) {
            return new SmallSearchableValue(array, array.length);
        } else {
            return new IndexedValue(array, array.length);
        }
    }

    /**
     * Search for the items whose key matches one of the given values
     *
     * @param use        expression giving the keys of an item, evaluated with the item as context
     * @param values     the values being sought
     * @param convertUntypedToOther true if untyped atomic values are converted to the type of the
     *                   other operand (general comparison semantics)
     * @param firstOnly  true if only the first matching item is needed
     * @param comparer   the comparer for atomic values, including any collation
     * @param context    the dynamic context
     * @return an iterator over the matching items
     * @throws XPathException if evaluation fails
     */

    public abstract SequenceIterator findItems(Expression use, SequenceIterator values,
                                               boolean convertUntypedToOther, boolean firstOnly,
                                               AtomicComparer comparer, XPathContext context)
            throws XPathException;

    @Override
    public Item head() {
        // An empty sequence gives null.
        return end == 0 ? null : value[0];
    }

    @Override
    public UnfailingIterator iterate() {
        return new ListIterator<>(Arrays.asList(value).subList(0, end));
    }

    @Override
    public Item itemAt(int n) {
        // Positions are zero-based; out of range gives null.
        return n >= 0 && n < end ? value[n] : null;
    }

    @Override
    public int getLength() {
        return end;
    }

    @Override
    public GroundedValue subsequence(int start, int length) {
        int from = Math.max(start, 0);
        // Negative start and length are treated as 0. The long arithmetic avoids overflow when
        // length is Integer.MAX_VALUE. For example, start 2, length 5 and end 4 give items 2 and
        // 3.
        int to = (int) Math.min((long) from + Math.max(length, 0), end);
        return from >= to ? new SequenceExtent(new ArrayList<Item>()) : new SequenceExtent(Arrays.asList(value).subList(from, to));
    }
}
