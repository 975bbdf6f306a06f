/*
 * Returns every input item whose computed key is greatest, or smallest when the function is named
 * lowest, with ties kept in input order. The key comes from the optional second-argument function
 * or, when that is absent, from data#1. Each key passes a chain of checks: empty keys and NaN are
 * skipped, untyped keys become xs:double, and unordered types are rejected. A collation-aware
 * comparer then decides whether the item replaces, joins or misses the current best group. For
 * lowest the comparer is reversed, so the same "greater wins" loop finds the minimum.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Implementation of the saxon:highest() and saxon:lowest() functions
 */

public class HighestOrLowest extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Configuration config = context.getConfiguration();
        Function function;
        if (arguments.length == 2) {
            function = (Function) arguments[1].head();
        } else {
            // With a single argument, each item's key is its own atomized value.
            function = config.makeSystemFunction("data", 1);
        }
        // One argument array is reused for every call and holds the current item.
        Sequence[] args = new Sequence[1];
        AtomicValue maxSoFar = null;
        List<Item> highestSoFar = new ArrayList<Item>();
        // Keys are compared with the default collation of the static context; a name the
        // configuration cannot resolve raises FOCH0002 before any item is read.
        StringCollator collator = config.getCollation(getRetainedStaticContext().getDefaultCollationName());
        if (collator == null) {
            XPathException e = new XPathException("Unknown collation " + getRetainedStaticContext().getDefaultCollationName());
            e.setErrorCode("FOCH0002");
            throw e;
        }
        AtomicComparer comparer = new GenericAtomicComparer(collator, context);
        if (getFunctionName().getLocalPart().equals("lowest")) {
            comparer = new DescendingComparer(comparer);
        }

        SequenceIterator iter = arguments[0].iterate();
        Item next;
        while ((next = iter.next()) != null) {
            args[0] = next;
            Sequence key = SystemFunction.dynamicCall(function, context, args);
            // Only the first item of a key counts. An empty key skips the item, so it can never
            // appear in the result.
            Item head = key.head();
            if (head == null) {
                continue;
            } else if (!(head instanceof AtomicValue)) {
                throw new XPathException("Result of function supplied as second argument to " + getFunctionName().getDisplayName() + " must be an atomic value", "XPTY0004");
            }
            AtomicValue keyVal = (AtomicValue)key.head();
            // Untyped keys are compared as numbers: "10" becomes 10.0 and ranks above "9", whereas
            // a string comparison would put "9" first. Text that will not parse raises FORG0001.
            if (keyVal instanceof UntypedAtomicValue) {
                StringToDouble converter = context.getConfiguration().getConversionRules().getStringToDoubleConverter();
                try {
                    keyVal = new DoubleValue(converter.stringToNumber(keyVal.getStringValueCS()));
                } catch (NumberFormatException e) {
                    XPathException de = new XPathException("Failed to convert key to xs:double: " + e.getMessage(), "FORG0001");
                    de.setXPathContext(context);
                    throw de;
                }
            }
            // NaN keys are dropped, so they never become the current best.
            if (keyVal.isNaN()) {
                continue;
            } else if (!keyVal.getPrimitiveType().isOrdered(false)) {
                XPathException de = new XPathException(
                        "Type " + keyVal.getPrimitiveType() + " is not an ordered type");
                de.setErrorCode("FORG0006");
                de.setIsTypeError(true);
                de.setXPathContext(context);
                throw de;
            } else if (maxSoFar == null) {
                highestSoFar.add(next);
                maxSoFar = keyVal;
            } else {
                int result;
                try {
                    // Example for highest with keys 3, 5, 5, 2: 3 starts the group, the first 5
                    // compares greater and replaces it, the second 5 compares equal and is
                    // appended, and 2 is ignored. The result is the two items keyed 5; for lowest
                    // the reversed comparer yields the item keyed 2.
                    result = comparer.compareAtomicValues(keyVal, maxSoFar);
                } catch (ClassCastException e) {
                    throw new XPathException("Keys computed for " + getFunctionName().getDisplayName() +
                            " are not comparable", "FORG0006");
                }
                if (result > 0) {
                    highestSoFar.clear();
                    highestSoFar.add(next);
                    maxSoFar = keyVal;
                } else if (result == 0) {
                    highestSoFar.add(next);
                }
            }
        }

        // Empty input, or input whose keys are all empty or NaN, gives an empty sequence.
        return new SequenceExtent(highestSoFar);
    }

}
