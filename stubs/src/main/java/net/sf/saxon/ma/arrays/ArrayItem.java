// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.ma.arrays;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;

/**
 * An array: a function item from positions (1-based) to members, each member a sequence.
 */
public interface ArrayItem extends Function {

    /**
     * Get the member at a 0-based index.
     */
    GroundedValue get(int index);

    int arrayLength();

    Iterable<GroundedValue> members();

    @Override
    default int getArity() {
        return 1;
    }

    /**
     * Calling an array as a function gets the member at the (1-based) position given.
     */
    @Override
    default Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        int pos = (int) ((NumericValue) args[0].head()).longValue();
        if (pos < 1 || pos > arrayLength()) {
            throw new XPathException("Array index " + pos + " out of bounds (1 to " + arrayLength() + ")", "FOAY0001");
        }
        return get(pos - 1);
    }

    @Override
    default String getStringValue() {
        throw new UnsupportedOperationException("An array has no string value");
    }

    @Override
    default CharSequence getStringValueCS() {
        throw new UnsupportedOperationException("An array has no string value");
    }

    @Override
    default AtomicSequence atomize() throws XPathException {
        List<AtomicValue> values = new ArrayList<>();
        for (GroundedValue member : members()) {
            SequenceIterator iter = member.iterate();
            for (Item item; (item = iter.next()) != null; ) {
                for (AtomicValue value : item.atomize()) {
                    values.add(value);
                }
            }
        }
        return new AtomicArray(values);
    }
}
