package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.z.IntArraySet;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.MonotonicIntSet;

/**
 * This class manages hash indexes over a sequence, used for optimized evaluation of
 * comparisons where the best execution strategy is to construct a hash index from the values
 * of an expression for each item in the sequence
 */

public class MultiIndex {

    // Contains one ValueIndex for each type that untyped atomic values are converted to

    private List<ValueIndex> indexList = new ArrayList<>(4);

    // The sequence being searched
    private GroundedValue indexedValue;

    /**
     * One index per untyped conversion type; the same sequence may be indexed several times, once
     * for each type that untyped atomic values in it are converted to.
     */
    private static class ValueIndex {
        // untypedType is the type used to convert untyped atomic values in the
        // indexed values for this index.

        public BuiltInAtomicType untypedType;

        // typesPresent is the set of primitive types (after conversion of untyped atomic
        // values) that appear as keys in the index

        public IntSet typesPresent;

        // typesChecked is the set of primitive types of sought values that have already
        // been found comparable with all the types present in the index

        public IntSet typesChecked;

        // index is the actual index, mapping keys to the positions of items in the sequence

        public HashMap<AtomicMatchKey, MonotonicIntSet> index;

        public ValueIndex(BuiltInAtomicType untypedType, HashMap<AtomicMatchKey, MonotonicIntSet> index) {
            this.untypedType = untypedType;
            typesPresent = new IntArraySet();
            typesChecked = new IntArraySet();
            this.index = index;
        }
    }

    /**
     * Create the index
     * @param indexedValue the sequence to be indexed
     */

    public MultiIndex(GroundedValue indexedValue) {
        this.indexedValue = indexedValue;
    }

    private interface PrimitiveTypeTester {
        void test(BuiltInAtomicType primitiveType) throws XPathException;
    }

    /**
     * Build an index for a particular key type
     * @param use the expression that gives the values used for the hash key
     * @param untypedType the primitive type that untyped atomic values are converted to for the purposes
     *                    of the key used in this index
     * @param tester an object which the method will call on the primitive type of each newly
     *               encountered key type.
     * @param context dynamic evaluation context
     * @param collator collation to be used
     * @return an index allowing identification of values by key
     * @throws XPathException if a value cannot be converted or is not comparable
     */

    private ValueIndex buildIndex(Expression use, BuiltInAtomicType untypedType, PrimitiveTypeTester tester, XPathContext context, StringCollator collator) throws XPathException {
        // Keys are comparison keys, so values that compare equal under the collation and implicit
        // timezone share one entry holding every matching position.
        final HashMap<AtomicMatchKey, MonotonicIntSet> index = new HashMap<>(100);
        ValueIndex vi = new ValueIndex(untypedType, index);
        IntHashSet typesPresent = new IntHashSet(4);

        // A new context is needed because tracking focus over the indexed sequence must not
        // disturb the caller's focus.
        XPathContext focusContext = context.newContext();
        FocusIterator iter = focusContext.trackFocus(indexedValue.iterate());

        // The strategy is to build a hash of all the comparable values of the other argument, where the key used
        // for indexing is taken to be the primitive type of the item. (In a heterogeneous sequence
        // we can index the items with keys of different types.)

        ConversionRules rules = context.getConfiguration().getConversionRules();
        StringConverter untypedConverter = untypedType.getStringConverter(rules);

        final int implicitTimezone = context.getImplicitTimezone();
        AtomicValue val;
        int pos = 0;
        // pos counts items of the indexed sequence, not key values, so an item whose use
        // expression yields several values is recorded under each key at the same position.
        while (iter.next() != null) {
            SequenceIterator vals = use.iterate(focusContext);
            while ((val = (AtomicValue) vals.next()) != null) {
                AtomicValue converted = val;
                if (val instanceof UntypedAtomicValue) {
                    // untyped atomic values are converted to the untyped type of this index
                    ConversionResult result = untypedConverter.convert((UntypedAtomicValue) val);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " + untypedType.getDisplayName() + " during comparison operation. " + ((ValidationFailure) result).getMessage();
                        XPathException failure = new XPathException(msg);
                        failure.setErrorCode("FORG0001");
                        failure.setXPathContext(context);
                        throw failure;
                    } else {
                        converted = (AtomicValue) result;
                    }
                }
                BuiltInAtomicType primitiveType = converted.getPrimitiveType();
                // The tester runs once per primitive type present, not once per value, so its cost
                // is bounded by the number of distinct types.
                boolean added = typesPresent.add(primitiveType.getFingerprint());
                if (added) {
                    // The tester receives the type before untyped conversion, so an untypedAtomic
                    // source value is passed as UNTYPED_ATOMIC even though its key was converted.
                    tester.test(val.getPrimitiveType());
                }
                AtomicMatchKey key = converted.getXPathComparable(false, collator, implicitTimezone);
                MonotonicIntSet list = index.get(key);
                if (list == null) {
                    list = new MonotonicIntSet();
                    index.put(key, list);
                }
                // Positions are added in increasing order because pos only grows, which keeps each
                // MonotonicIntSet ordered.
                list.add(pos);
            }
            pos++;
        }

        // The set recorded here replaces the empty one made in the constructor; lookups of untyped
        // sought values iterate over it.
        vi.typesPresent = new IntArraySet(typesPresent);

        return vi;
    }

    /**
     * Locate the index built for a given untypedAtomic conversion type
     * @param soughtType the given untypedAtomic conversion type
     * @return the index built for that conversion, if there is one; otherwise null
     */


    private ValueIndex findIndex(BuiltInAtomicType soughtType) {
        // Searching from the end returns the most recently added index; untyped types are unique
        // in the list, since an index is only added when none is found.
        for (int i = indexList.size() - 1; i >= 0; i--) {
            ValueIndex vi = indexList.get(i);
            if (vi.untypedType.equals(soughtType)) {
                return vi;
            }
        }
        return null;
    }

    /**
     * Find the items in the indexed sequence matching the values of a given expression
     * @param use the expression whose values are to be compared with items in the indexed sequence
     * @param values the evaluated sequence of values corresponding to the expression
     * @param convertUntypedToOther true if generalComparison
     * @param firstOnly if true, return only the first matching value (that is, return the earliest one
     *                  in the sequence)
     * @param collator the collation to be used for string comparisons
     * @param context the dynamic evaluation context
     * @return an iterator over the matching items in the indexed sequence
     * @throws XPathException if the values are non-comparable or cannot be converted
     */

    public SequenceIterator findItems(Expression use, SequenceIterator values, boolean convertUntypedToOther,
                                      final boolean firstOnly, StringCollator collator, XPathContext context)
    throws XPathException {

        IntSet selectedItems = null;
        AtomicValue value;

        ConversionRules rules = context.getConfiguration().getConversionRules();
        int implicitTimezone = context.getImplicitTimezone();

        while ((value = (AtomicValue)values.next()) != null) {

            BuiltInAtomicType prim;
            // For general comparison, integer is widened to decimal so that integer and decimal
            // sought values share one index.
            if (convertUntypedToOther) {
                prim = value.getPrimitiveType();
                if (prim.equals(BuiltInAtomicType.INTEGER)) {
                    prim = BuiltInAtomicType.DECIMAL;
                }
            } else {
                // For value comparison, untyped atomic values are always compared as strings, so a
                // single string index serves every sought value.
                prim = BuiltInAtomicType.STRING;
            }
            final BuiltInAtomicType soughtType = value.getPrimitiveType();
            ValueIndex vi = findIndex(prim);

            // Building the index also checks every indexed type against the first sought type, so
            // typesChecked need not be updated here.
            if (vi == null) {
                // We haven't seen this untyped type before
                PrimitiveTypeTester tester;
                if (convertUntypedToOther) {
                    tester = type -> {
                        // Untyped atomic on either side is exempt because it is converted before
                        // comparison rather than compared directly.
                        if (type != BuiltInAtomicType.UNTYPED_ATOMIC && soughtType != BuiltInAtomicType.UNTYPED_ATOMIC) {
                            boolean comparable = Type.isGuaranteedComparable(type, soughtType, false);
                            if (!comparable) {
                                String message = "General comparison: cannot compare " + type + " to " + soughtType;
                                XPathException err = new XPathException(message);
                                err.setErrorCode("XPTY0004");
                                err.setIsTypeError(true);
                                throw err;
                            }
                        }
                    };
                } else {
                    tester = type -> {
                        BuiltInAtomicType t0 = type;
                        // Value comparison treats untyped atomic as string, so the check is done
                        // on the string type.
                        if (t0 == BuiltInAtomicType.UNTYPED_ATOMIC) {
                            t0 = BuiltInAtomicType.STRING;
                        }
                        BuiltInAtomicType t1 = soughtType;
                        if (t1 == BuiltInAtomicType.UNTYPED_ATOMIC) {
                            t1 = BuiltInAtomicType.STRING;
                        }
                        boolean comparable = Type.isGuaranteedComparable(t0, t1, false);
                        if (!comparable) {
                            String message = "Value comparison: cannot compare " + type + " to " + soughtType;
                            XPathException err = new XPathException(message);
                            err.setErrorCode("XPTY0004");
                            err.setIsTypeError(true);
                            throw err;
                        }
                    };
                }
                vi = buildIndex(use, prim, tester, context, collator);
                indexList.add(vi);
            } else {
                // we have needed a similar untyped key previously
                if (soughtType != BuiltInAtomicType.UNTYPED_ATOMIC
                        && !vi.typesChecked.contains(soughtType.getFingerprint())) {
                    // check the comparability of the key being sought with all the primitive types present in the index
                    IntIterator ii = vi.typesPresent.iterator();
                    while (ii.hasNext()) {
                        int type = ii.next();
                        BuiltInAtomicType indexedType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                        boolean comparable = Type.isGuaranteedComparable(soughtType, indexedType, false);
                        if (!comparable) {
                            String message = "Cannot compare " + indexedType + " to " + soughtType;
                            XPathException err = new XPathException(message);
                            err.setErrorCode("XPTY0004");
                            err.setIsTypeError(true);
                            throw err;
                        }
                    }
                    // we know the type is comparable with all the existing index types
                    vi.typesChecked.add(soughtType.getFingerprint());
                }
            }

            // prim is only UNTYPED_ATOMIC in general comparison with an untyped sought value; it
            // is then converted to each key type present, and a failed conversion for any type
            // raises FORG0001.
            if (prim.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                // if the sought value is untyped atomic, it is converted to every key type found in the index,
                // and the matches for each are combined
                IntIterator ii = vi.typesPresent.iterator();
                while (ii.hasNext()) {
                    int type = ii.next();
                    BuiltInAtomicType requiredType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                    ConversionResult result = Converter.convert(value, requiredType, rules);
                    if (result instanceof ValidationFailure) {
                        // conversion to this key type failed
                        String msg = "Failure converting untypedAtomic value to "
                                + requiredType.getDisplayName()
                                + " during comparison operation. "
                                + ((ValidationFailure) result).getMessage();
                        XPathException failure = new XPathException(msg);
                        failure.setErrorCode("FORG0001");
                        failure.setXPathContext(context);
                        throw failure;
                    }
                    AtomicValue conv = (AtomicValue)result;
                    IntSet list = vi.index.get(conv.getXPathComparable(false, collator, implicitTimezone));
                    if (list != null) {
                        if (selectedItems == null) {
                            // The set is copied so that later unions never modify the index's own
                            // position lists.
                            selectedItems = list.copy();
                        } else {
                            selectedItems = selectedItems.union(list);
                        }
                    }
                }
            } else {
                // if the sought value is of a specific primitive type, the key is computed
                // in the same way as for the indexed values
                IntSet list = vi.index.get(value.getXPathComparable(false, collator, implicitTimezone));
                if (list != null) {
                    if (selectedItems == null) {
                        selectedItems = list.copy();
                    } else {
                        selectedItems = selectedItems.union(list);
                    }
                }
            }

        }
        // The earliest position is the smallest one selected by any of the sought values.
        if (firstOnly && selectedItems != null && !selectedItems.isEmpty()) {
            IntIterator it = selectedItems.iterator();
            if (it.hasNext()) {
                int first = it.next();
                while (it.hasNext()) {
                    first = Math.min(first, it.next());
                }
                return singletonIterator(first);
            }
        }
        // Null means no sought value matched any key, including when values was empty.
        if (selectedItems == null) {
            return EmptyIterator.emptyIterator();
        } else {
            int size = selectedItems.size();
            if (size == 0) {
                return EmptyIterator.emptyIterator();
            }
            // A single match avoids building a SelectedItemsIterator.
            if (size == 1) {
                IntIterator it = selectedItems.iterator();
                if (it.hasNext()) {
                    return singletonIterator(it.next());
                }
            }
            return new SelectedItemsIterator(indexedValue, selectedItems);
        }
    }

    private UnfailingIterator singletonIterator(int pos) throws XPathException {
        return SequenceTool.itemAt(indexedValue, pos).iterate();

    }

    /**
     * This class is an iterator over the items selected from the indexed sequence
     * by their positions
     */

    public static class SelectedItemsIterator implements SequenceIterator, LastPositionFinder, LookaheadIterator {

        /**
         * Positions are zero-based indexes into indexedValue, returned in the order of the set's
         * iterator.
         */
        IntSet selection;
        IntIterator iter;
        int current = 0;
        GroundedValue indexedValue;

        /**
         * Create an iterator over the values in an index that match a given criterion
         * @param indexedValue the indexed sequence
         * @param selection index positions of nodes that match the criterion
         */

        public SelectedItemsIterator(GroundedValue indexedValue, IntSet selection) {
            this.indexedValue = indexedValue;
            this.selection = selection;
            iter = selection.iterator();
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        @Override
        public Item next() throws XPathException {
            if (iter.hasNext()) {
                current = iter.next();
                return SequenceTool.itemAt(indexedValue, current);
            } else {
                return null;
            }
        }


        /**
         * The length is known without iterating because every position in the selection yields
         * exactly one item.
         */
        @Override
        public int getLength() throws XPathException {
            return selection.size();
        }

        /**
         * Get properties of this iterator.
         *
         * @return the properties of this iterator: {@link net.sf.saxon.om.SequenceIterator.Property#LOOKAHEAD}
         * and {@link net.sf.saxon.om.SequenceIterator.Property#LAST_POSITION_FINDER}.
         */

        @Override
        public EnumSet<Property> getProperties() {
            return EnumSet.of(Property.LOOKAHEAD, Property.LAST_POSITION_FINDER);
        }


    }

}
