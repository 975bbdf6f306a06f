package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import org.junit.jupiter.api.Test;

class SequenceFunctionsTest {

    private final Configuration config = new Configuration();
    private final XPathContext context = new XPathContextMajor(new Controller(config));
    private final RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);

    /**
     * Makes the vendor function of this name with the arity given by the number of arguments, then
     * calls it directly.
     */
    private Sequence call(String name, Sequence... args) throws Exception {
        SystemFunction f = new VendorFunctionSetPE(config).makeFunction(name, args.length);
        f.setRetainedStaticContext(rsc);
        return f.call(context, args);
    }

    private static Sequence seq(Item... items) {
        return SequenceExtent.makeSequenceExtent(Arrays.asList(items));
    }

    /**
     * The string value of each item, in sequence order.
     */
    private static List<String> strings(Sequence s) throws Exception {
        List<String> out = new ArrayList<>();
        SequenceIterator it = s.iterate();
        for (Item item; (item = it.next()) != null; ) {
            out.add(item.getStringValue());
        }
        return out;
    }

    /** A new group starts at each item for which the predicate (here saxon:is-NaN) is true. */
    @Test
    void groupStartingSplitsAtMatchingItems() throws Exception {
        Sequence groups = call("group-starting",
                seq(new DoubleValue(1), new DoubleValue(Double.NaN), new DoubleValue(2), new DoubleValue(Double.NaN)),
                new IsNaN());
        List<Integer> sizes = new ArrayList<>();
        SequenceIterator it = groups.iterate();
        for (Item g; (g = it.next()) != null; ) {
            sizes.add(((ArrayItem) g).arrayLength());
        }
        // The groups are (1), (NaN, 2) and (NaN): items before the first match form a group of
        // their own.
        assertEquals(List.of(1, 2, 1), sizes);
    }

    /** With one argument the test is the effective boolean value of data(item); reading stops at the first failure. */
    @Test
    void leadingStopsAtTheFirstFailure() throws Exception {
        Sequence result = call("leading",
                seq(Int64Value.makeIntegerValue(1), Int64Value.makeIntegerValue(2), Int64Value.makeIntegerValue(0),
                        Int64Value.makeIntegerValue(3)));
        // 0 has an effective boolean value of false, so reading stops there and 3 is not returned
        // even though it would pass.
        assertEquals(List.of("1", "2"), strings(result));
    }

    /** Untyped keys compare as numbers; ties are all kept, in input order. */
    @Test
    void highestAndLowestCompareUntypedKeysAsNumbers() throws Exception {
        Sequence input = seq(new UntypedAtomicValue("10"), new UntypedAtomicValue("9"), new UntypedAtomicValue("10"));
        // As numbers 10 is higher than 9; compared as strings, "9" would be the highest.
        assertEquals(List.of("10", "10"), strings(call("highest", input)));
        assertEquals(List.of("9"), strings(call("lowest", input)));
    }

    @Test
    void indexMapsEachKeyToItsItems() throws Exception {
        MapItem index = (MapItem) call("index",
                seq(new StringValue("a"), new StringValue("bb"), new StringValue("cc")),
                config.makeSystemFunction("string-length", 1));
        assertEquals(List.of("a"), strings(index.get(Int64Value.makeIntegerValue(1))));
        // Items with the same key share one entry, in input order.
        assertEquals(List.of("bb", "cc"), strings(index.get(Int64Value.makeIntegerValue(2))));
    }

    @Test
    void isNaNTestsTheValue() throws Exception {
        assertEquals(BooleanValue.TRUE, call("is-NaN", new DoubleValue(Double.NaN)));
        // An integer is never NaN, so a non-double argument gives false rather than an error.
        assertEquals(BooleanValue.FALSE, call("is-NaN", Int64Value.makeIntegerValue(1)));
    }

    @Test
    void eqnameReadsTheBracedUri() throws Exception {
        // The result is zero-or-one, so head gives the single QName.
        QNameValue q = (QNameValue) ((ZeroOrOne<?>) call("EQName", new StringValue("Q{urn:x}a"))).head();
        assertEquals("urn:x", q.getStructuredQName().getURI());
        assertEquals("a", q.getStructuredQName().getLocalPart());
    }

    /** An empty first argument runs no query and gives the empty sequence. */
    @Test
    void queryOfNoCompiledQueryIsEmpty() throws Exception {
        assertEquals(List.of(), strings(call("query", EmptySequence.getInstance())));
    }
}
