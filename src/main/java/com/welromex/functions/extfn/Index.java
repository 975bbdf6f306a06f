package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.Chain;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomizingIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ExternalObject;

/**
 * Implements the saxon:index() function
 */

public class Index extends SystemFunction {

    /**
     * Call the function. The implementation of this method must check that the
     * supplied arguments are correct.
     *
     * @param context   The XPath dynamic evaluation context
     * @param arguments The arguments to the function
     * @return the result of the function. (However, lazy functions should return the expression
     * representing the delayed computation.)
     * @throws net.sf.saxon.trans.XPathException
     *          if any dynamic error occurs
     */
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The older calling form, which passed a prepared expression object, is rejected with a
        // specific message.
        Item arg1 = arguments[1].head();
        if (arg1 instanceof ExternalObject) {
            Object o = ((ExternalObject) arg1).getObject();
            if (o instanceof Evaluate.PreparedExpression) {
                throw new XPathException("The function saxon:index() has changed to expect a function as its second argument");
            }
        }
        // Builds a map from each atomized key to the items that produced it, kept in input order.
        if (arg1 instanceof Function) {
            Function function = (Function) arg1;
            HashTrieMap imap = new HashTrieMap();
            Sequence[] functionArgs = SequenceTool.makeSequenceArray(1);
            SequenceIterator iter = arguments[0].iterate();
            Item next;
            // The result is an immutable hash trie map which can be shared across threads, allowing concurrent
            // lookups. Inserting a value is allowed only during construction of the value.
            while ((next = iter.next()) != null) {
                functionArgs[0] = next;
                Sequence keys = dynamicCall(function, context, functionArgs);
                // The key function may return several values. The item is indexed under each value
                // after atomization, and an item whose keys are empty is not indexed at all.
                SequenceIterator keyIterator = new AtomizingIterator(keys.iterate());
                AtomicValue key;
                while ((key = (AtomicValue) keyIterator.next()) != null) {
                    Sequence existingVal = imap.get(key);
                    // The first item for a key is stored alone, the second turns the entry into a
                    // Chain, and later items are appended to it. Example: a,b,c all keyed "k" give
                    // a, then (a,b), then (a,b,c).
                    if (existingVal == null) {
                        imap.initialPut(key, next);
                    } else if (existingVal instanceof Chain) {
                        ((Chain) existingVal).append(next);
                    } else {
                        // If the key function returns the same key twice for one item, that item
                        // is stored twice under it.
                        List<GroundedValue> list = new ArrayList<GroundedValue>();
                        list.add(existingVal.materialize());
                        list.add(next.materialize());
                        imap.initialPut(key, new Chain(list));
                    }
                }
            }
            // initialPut is used only while building, before the map is returned.
            return imap;
        } else {
            XPathException err = new XPathException("Second argument of saxon:index must be a function item");
            err.setXPathContext(context);
            throw err;
        }
    }


}
