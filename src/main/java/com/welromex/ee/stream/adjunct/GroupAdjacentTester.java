package com.welromex.ee.stream.adjunct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Boundary tester for group-adjacent: an item starts a new group when its grouping key differs
 * from the key of the current group (compared under the instruction's collation).
 */
public class GroupAdjacentTester extends GroupBoundaryTester {

    private AtomicSequence currentGroupingKey;
    private final AtomicComparer comparer;

    public GroupAdjacentTester(ForEachGroup instruction, XPathContext populationContext) {
        super(instruction, populationContext);
        // Keys are compared under the instruction's collation, in the population context.
        comparer = new GenericAtomicComparer(instruction.getCollation(), populationContext);
    }

    @Override
    public boolean notifyItem() throws XPathException {
        List<AtomicValue> key = new ArrayList<>();
        SequenceIterator iter = instruction.getGroupingKey().iterate(populationContext);
        Item item;
        while ((item = iter.next()) != null) {
            key.add((AtomicValue) item);
        }
        // Without composite="yes" the key must be a single atomic value.
        if (!instruction.isComposite() && key.size() != 1) {
            throw new XPathException("The group-adjacent expression must evaluate to a single atomic value, found "
                    + key.size() + " items", "XTTE1100", instruction.getLocation());
        }
        // The first item always starts a group, since there is no current key yet.
        if (currentGroupingKey != null && sameKey(key)) {
            return false;
        }
        // An item that continues the group leaves the stored key unchanged.
        currentGroupingKey = new AtomicArray(key);
        return true;
    }

    private boolean sameKey(List<AtomicValue> key) throws XPathException {
        int i = 0;
        for (AtomicValue v : currentGroupingKey) {
            try {
                // Keys of different lengths are unequal: composite keys (1, 2) and (1, 2, 3) start
                // separate groups.
                if (i >= key.size() || !comparer.comparesEqual(v, key.get(i++))) {
                    return false;
                }
            } catch (ClassCastException e) {
                // keys that cannot be compared are not equal
                return false;
            }
        }
        // Catches a new key that is longer than the current one.
        return i == key.size();
    }

    /**
     * Get the grouping key of the current group, that is of the group that the last notified item
     * belongs to
     *
     * @return the grouping key
     */
    public AtomicSequence getCurrentGroupingKey() {
        return currentGroupingKey;
    }
}
