package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.AtomicValue;

/**
 * A value held in memory that can be searched for an item whose key matches a given atomic value.
 * This class is used for small value sets, and searches them sequentially.
 */
class SmallSearchableValue extends SearchableValue {

    /**
     * Construct a SmallSearchableValue.
     * @param value the value held. This is known as the target.
     * @param end end of the part of the supplied array that is to be used; this is not necessarily the end of the array
     */
    SmallSearchableValue(Item[] value, int end) {
        this.value = value;
        this.end = end;
    }

    /**
     * Search for a given set of values
     * @param use expression to be evaluated for each member of the target sequence. Evaluation of the expression yields
     *            a sequence of values, any of which may match
     * @param values the values being sought; one or more must be matched
     * @param convertUntypedToOther true if untyped atomic values are to be converted to the type of the other operand
     * @param firstOnly true if only the first matching item needs to be returned
     * @param comparer Comparer to compare two atomic values.
     * @param context the XPath evaluation context
     * @return an iterator over the target items that match; if firstOnly is set there is at most one such item
     */
    @Override
    public SequenceIterator findItems(Expression use,
                                      SequenceIterator values, boolean convertUntypedToOther, boolean firstOnly,
                                      AtomicComparer comparer, XPathContext context)
            throws XPathException {
        // Matches are collected in target order; each matching item is added once.
        List<Item> selected = new ArrayList<>();
        // The use expression is evaluated in a new context whose current item is moved along the
        // target by the manual iterator, so the caller's focus is left untouched.
        XPathContext c2 = context.newContext();
        ManualIterator manual = new ManualIterator();
        c2.setCurrentIterator(manual);
        List<AtomicValue> soughtValues = new ArrayList<>();
        values.forEachOrFail(item -> soughtValues.add((AtomicValue)item));
        // With nothing sought, no item can match, so the target is not scanned at all.
        if (soughtValues.isEmpty()) {
            return EmptyIterator.emptyIterator();
        }
        EqualityComparer compare;
        // General comparison rules let an untyped value be converted to the other operand's type;
        // value comparison applies no such conversion.
        if (convertUntypedToOther) {
            compare = (left, right) -> GeneralComparison.compare(left, Token.FEQ, right, comparer, true, c2, use.getRetainedStaticContext());
        } else {
            compare = (left, right) -> ValueComparison.compare(left, Token.FEQ, right, comparer, true);
        }
        // Only the first end entries of the array are searched; any entries after them are
        // ignored.
        ITEMS:
        for (int i = 0; i < end; i++) {
            manual.setContextItem(value[i]);
            SequenceIterator keys = use.iterate(c2);
            Item key;
            while ((key = keys.next()) != null) {
                // A key node may atomize to several values, and any one of them matching is
                // enough.
                AtomicSequence atomized = key.atomize();
                for (AtomicValue sought : soughtValues) {
                    for (AtomicValue val : atomized) {
                        if (compare.compare(val, sought)) {
                            if (firstOnly) {
                                // With firstOnly set, the search stops at the first item in target
                                // order that matches.
                                return SingletonIterator.makeIterator(value[i]);
                            }
                            selected.add(value[i]);
                            continue ITEMS;
                        }
                    }
                }
            }
        }
        return new ListIterator<>(selected);
    }

    @FunctionalInterface
    private interface EqualityComparer {
        boolean compare(AtomicValue left, AtomicValue right) throws XPathException;
    }

}
