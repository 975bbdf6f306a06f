package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class SearchableValueTest {

    /** An indexed value made by the optimizer finds the items whose key equals the value sought, small or indexed. */
    @Test
    void findsItemsByKey() throws Exception {
        Configuration config = new Configuration();
        XPathContext context = new EarlyEvaluationContext(config);
        // The sizes fall on either side of 8. Above 8 the optimizer builds an IndexedValue, and at
        // or below 8 a SmallSearchableValue.
        for (int size : new int[]{4, 20}) {
            List<Item> items = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                // Even positions hold "even" and odd positions hold "odd" followed by the
                // position. So "odd3" occurs once, and "even" occurs size / 2 times: 2 and 10.
                items.add(new StringValue(i % 2 == 0 ? "even" : "odd" + i));
            }
            SearchableValue value = (SearchableValue) new OptimizerEE(config)
                    .makeIndexedValue(SequenceExtent.makeSequenceExtent(items).iterate());
            assertTrue(size > 8 ? value instanceof IndexedValue : value instanceof SmallSearchableValue);
            SequenceIterator found = value.findItems(new ContextItemExpression(), SingletonIterator.makeIterator(new StringValue("odd3")),
                    false, false, new GenericAtomicComparer(CodepointCollator.getInstance(), context), context);
            // Exactly one item matches "odd3".
            assertEquals("odd3", found.next().getStringValue());
            assertNull(found.next());
            assertEquals(size / 2, count(value.findItems(new ContextItemExpression(), SingletonIterator.makeIterator(new StringValue("even")),
                    false, false, new GenericAtomicComparer(CodepointCollator.getInstance(), context), context)));
        }
    }

    /** With firstOnly and two values sought, the earliest item matching either is found, whichever value is sought first. */
    @Test
    void firstOnlyFindsEarliestMatch() throws Exception {
        Configuration config = new Configuration();
        XPathContext context = new EarlyEvaluationContext(config);
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            items.add(new StringValue("k" + i));
        }
        SearchableValue value = (SearchableValue) new OptimizerEE(config)
                .makeIndexedValue(SequenceExtent.makeSequenceExtent(items).iterate());
        // k7 is sought before k3, but k3 is at position 3 and k7 at 7, so the earlier k3 is the
        // single result.
        SequenceIterator found = value.findItems(new ContextItemExpression(),
                SequenceExtent.makeSequenceExtent(List.of(new StringValue("k7"), new StringValue("k3"))).iterate(),
                false, true, new GenericAtomicComparer(CodepointCollator.getInstance(), context), context);
        assertEquals("k3", found.next().getStringValue());
        assertNull(found.next());
    }

    private static int count(SequenceIterator iter) throws Exception {
        int n = 0;
        while (iter.next() != null) {
            n++;
        }
        return n;
    }
}
