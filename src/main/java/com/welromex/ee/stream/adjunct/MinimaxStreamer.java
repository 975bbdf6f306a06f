/*
 * Computes min() or max() over a streamed sequence of atomic values by keeping one running
 * extreme, not the whole input. The streamer is its own feed maker for argument 0 and builds a
 * MinimaxFeed for each evaluation. That feed's open resets its state, append converts, checks and
 * compares each item, and close applies numeric promotion and emits at most one value. For max the
 * comparer is reversed, so the same minimum-tracking logic serves both functions. Errors go
 * through dynamicError, and once the feed has failed, later items and the final output are
 * suppressed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.AtomicItemFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.CollatingFunctionFree;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Streamer for the min() and max() functions
 */
public class MinimaxStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Only the first argument, the sequence being scanned, is consumed by this feed; any other
     * argument, such as a collation, gets the default feed maker.
     */
    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new MinimaxFeed(getExpression(), out, context);
    }

    private static class MinimaxFeed extends AtomicItemFeed {

        /**
         * Best value so far under atomicComparer. For max the comparer is descending, so the
         * smallest value under it is the largest. Null until the first accepted item.
         */
        private AtomicValue min;
        /**
         * Built lazily when the second value is accepted, then kept for the rest of the scan.
         */
        private AtomicComparer atomicComparer;

        /**
         * Set when any input is a double, including converted untyped values, or a float; close
         * uses these flags to promote the result type.
         */
        private boolean foundDouble;
        private boolean foundFloat;
        private boolean foundNaN;
        private AtomicType lowestCommonSuperType;
        private boolean ignoreNaN;

        public MinimaxFeed(Expression expr, ItemFeed result, XPathContext context) {
            super(expr, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            SystemFunctionCall call = (SystemFunctionCall) getExpression();
            SystemFunction fn = call.getTargetFunction();
            // Only a Minimax function supplies the NaN-skipping setting; for a collating function
            // it stays false.
            ignoreNaN = fn instanceof Minimax &&
                    ((Minimax) call.getTargetFunction()).isIgnoreNaN();
            // Per-evaluation state is cleared here so that a value from an earlier scan cannot
            // carry into this one.
            min = null;
            foundDouble = false;
            foundFloat = false;
            foundNaN = false;
            lowestCommonSuperType = null;
            getResult().open(terminator);
        }

        @Override
        public void append(Item item) throws XPathException {
            if (!hasFailed()) {
                AtomicValue value = (AtomicValue) item;
                TypeHierarchy th = getContext().getConfiguration().getTypeHierarchy();

                // Untyped values compare as numbers. The configuration's string-to-double rules
                // turn untypedAtomic "7" into the double 7 and mark the result as double. Text
                // that fails to parse raises FORG0001, and the item is dropped.
                if (value instanceof UntypedAtomicValue) {
                    try {
                        StringToDouble converter = getContext().getConfiguration().getConversionRules().getStringToDoubleConverter();
                        value = new DoubleValue(converter.stringToNumber(value.getStringValueCS()));
                        foundDouble = true;
                    } catch (NumberFormatException e) {
                        XPathException de = new XPathException("Failure converting " +
                                Err.wrap(value.getStringValueCS()) + " to a number");
                        de.setErrorCode("FORG0001");
                        de.setXPathContext(getContext());
                        dynamicError(de);
                        return;
                    }
                } else if (value instanceof DoubleValue) {
                    foundDouble = true;
                } else if (value instanceof FloatValue) {
                    foundFloat = true;
                }

                // A NaN is skipped when ignoreNaN is set; otherwise it is recorded and still
                // compared. It bypasses the ordered-type check that other values must pass.
                if (value.isNaN()) {
                    if (ignoreNaN) {
                        return;
                    }
                    foundNaN = true;
                } else if (!value.getPrimitiveType().isOrdered(false)) {
                    XPathException de = new XPathException("Type " + value.getPrimitiveType() + " is not an ordered type");
                    de.setErrorCode("FORG0006");
                    de.setIsTypeError(true);
                    de.setXPathContext(getContext());
                    dynamicError(de);
                    return;
                }

                // The first accepted value becomes the result without any comparison, so a
                // single-item input never builds a comparer.
                if (min == null) {
                    min = value;
                    lowestCommonSuperType = value.getItemType();
                } else {
                    // A Minimax function supplies its own comparer. The collating variant instead
                    // evaluates its last argument as a collation name and looks it up in the
                    // configuration.
                    if (atomicComparer == null) {
                        SystemFunctionCall call = (SystemFunctionCall) getExpression();
                        SystemFunction targetFunction = call.getTargetFunction();
                        boolean isMax = false;

                        if (targetFunction instanceof Minimax) {
                            atomicComparer = ((Minimax) targetFunction).getAtomicComparer(getContext());
                            isMax = targetFunction instanceof Minimax.Max;

                        } else {
                            assert targetFunction instanceof CollatingFunctionFree;
                            Expression collationArg = call.getArg(call.getArity() - 1);
                            String collationName = collationArg.evaluateAsString(getContext()).toString();
                            StringCollator collator = getContext().getConfiguration().getCollation(collationName);
                            if (collator == null) {
                                dynamicError(new XPathException("Unknown collation " + collationName, "FOCH0002"));
                            }
                            atomicComparer = new GenericAtomicComparer(collator, getContext());
                            isMax = targetFunction.getFunctionName().getLocalPart().equals("max");
                        }

                        // DescendingComparer inverts the order. For max(3, 8), comparing 8 against
                        // 3 gives a negative result, so 8 replaces 3.
                        if (isMax) {
                            atomicComparer = new DescendingComparer(atomicComparer);

                        }
                    }

                    lowestCommonSuperType = (AtomicType) Type.getCommonSuperType(
                            lowestCommonSuperType, value.getItemType(), th);
                    try {
                        // Only a strictly smaller value replaces the current one, so among equal
                        // values the earliest is kept.
                        if (atomicComparer.compareAtomicValues(value, min) < 0) {
                            min = value;
                        }
                    } catch (XPathException err) {
                        dynamicError(err);
                    } catch (ClassCastException err) {
                        XPathException de = new XPathException("Cannot compare " + min.getItemType() + " with " + value.getItemType());
                        de.setErrorCode("FORG0006");
                        de.setIsTypeError(true);
                        de.setXPathContext(getContext());
                        dynamicError(de);
                    }
                }
            }
        }

        @Override
        public void close() throws XPathException {
            if (!hasFailed()) {
                // An empty input leaves min null, so nothing is appended and only the close is
                // forwarded, giving an empty result.
                if (min != null) {
                    if (foundNaN) {
                        // Any accepted NaN makes the result NaN. It is held as a float so that the
                        // double promotion below can widen it when doubles were present.
                        min = FloatValue.NaN;
                    }
                    ConversionRules rules = getContext().getConfiguration().getConversionRules();
                    // Double outranks float. max(untypedAtomic "2", 5) picks the integer 5, and
                    // because foundDouble is set, it becomes the double 5. With a float input in
                    // place of the untyped one, it would become the float 5.
                    if (foundDouble) {
                        if (!(min instanceof DoubleValue)) {
                            min = Converter.convert(min, BuiltInAtomicType.DOUBLE, rules);
                        }
                    } else if (foundFloat) {
                        if (!(min instanceof FloatValue)) {
                            min = Converter.convert(min, BuiltInAtomicType.FLOAT, rules);
                        }
                    }
                    // The result is then converted to the common supertype of the inputs, except
                    // when that supertype is the generic numeric type.
                    if (lowestCommonSuperType != NumericType.getInstance()) {
                        // Convert the result to the common supertype of the input values
                        min = Converter.convert(min, lowestCommonSuperType, rules);
                    }
                    getNextOutputter().append(min);
                }
                getNextOutputter().close();
            }
        }
    }


}
