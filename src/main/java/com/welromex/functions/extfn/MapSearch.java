package com.welromex.functions.extfn;

import com.welromex.xsltextn.pedigree.PedigreeArrayItem;
import com.welromex.xsltextn.pedigree.PedigreeMapItem;
import com.welromex.xsltextn.pedigree.PedigreeValue;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * This class supports a function that searches nested maps and arrays for entries
 * having a given key.
 */


public class MapSearch extends SystemFunction {

    /**
     * Call the function. The implementation of this method must check that the
     * supplied arguments are correct.
     *
     * @param context   The XPath dynamic evaluation context
     * @param arguments The arguments to the function
     * @return the result of the function. (However, lazy functions should return the expression
     *         representing the delayed computation.)
     * @throws XPathException if any dynamic error occurs
     */

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        List<Item> result = new ArrayList<>();
        AtomicValue key = (AtomicValue)arguments[1].head();
        // Without a third argument, every entry with the key counts as a hit.
        Function tester = arguments.length > 2 ? (Function)arguments[2].head() : null;
        processSequence(arguments[0].materialize(), key, tester, context, result);
        return SequenceExtent.makeSequenceExtent(result);
    }

    /**
     * Depth-first walk: arrays are searched member by member, and for maps the map's own hit is
     * recorded before its values are searched. Items that are neither maps nor arrays are ignored.
     */
    private void processSequence(GroundedValue seq, AtomicValue key, Function tester, XPathContext context, List<Item> result) throws XPathException {
        GroundedValue in = seq.materialize();
        SequenceIterator iter = in.iterate();
        Item item;
        int i = 0;
        while ((item = iter.next()) != null) {
            if (item instanceof ArrayItem) {
                ArrayItem array = (ArrayItem)item;
                // Arrays and maps that are not pedigree values are wrapped before descending, and
                // the map stored in each hit is the wrapped one.
                if (!(array instanceof PedigreeValue)) {
                    array = new PedigreeArrayItem(array);
                }
                int j = 0;
                for (GroundedValue member : array.members()) {
                    processSequence(member, key, tester, context, result);
                }
            } else if (item instanceof MapItem) {
                MapItem map = (MapItem)item;
                if (!(map instanceof PedigreeValue)) {
                    map = new PedigreeMapItem(map);
                }
                GroundedValue value = map.get(key);
                if (value != null) {
                    Sequence test = tester == null ? BooleanValue.TRUE : tester.call(context, new Sequence[]{value});
                    // The tester's first result item is cast to BooleanValue, so the tester must
                    // return a boolean.
                    if (((BooleanValue)test.head()).getBooleanValue()) {
                        // Each hit is a map with entries "key", "value" and the containing "map".
                        DictionaryMap hit = new DictionaryMap();
                        hit.initialPut("key", key);
                        hit.initialPut("value", value);
                        hit.initialPut("map", map);
                        result.add(hit);
                    }
                }
                // All values are searched, including the one just matched, so matches nested
                // inside a hit are reported after it.
                for (KeyValuePair entry : map.keyValuePairs()) {
                    processSequence(entry.value, key, tester, context, result);
                }

            }
        }

    }
}
