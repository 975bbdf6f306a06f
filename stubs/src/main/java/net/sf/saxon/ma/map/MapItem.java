// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.ma.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;

/**
 * A map: a function item from atomic keys to values.
 */
public interface MapItem extends Function {

    /**
     * Get the value for a key, or null if the map has no entry for it.
     */
    GroundedValue get(AtomicValue key);

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    Iterable<KeyValuePair> keyValuePairs();

    @Override
    default int getArity() {
        return 1;
    }

    /**
     * Calling a map as a function looks up its argument.
     */
    @Override
    default Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        GroundedValue v = get((AtomicValue) args[0].head());
        return v == null ? EmptySequence.getInstance() : v;
    }

    @Override
    default String getStringValue() {
        throw new UnsupportedOperationException("A map has no string value");
    }

    @Override
    default CharSequence getStringValueCS() {
        throw new UnsupportedOperationException("A map has no string value");
    }

    @Override
    default AtomicSequence atomize() throws XPathException {
        throw new XPathException("Cannot atomize a map", "FOTY0013");
    }
}
