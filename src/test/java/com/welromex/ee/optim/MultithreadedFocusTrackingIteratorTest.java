package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import org.junit.jupiter.api.Test;

class MultithreadedFocusTrackingIteratorTest {

    /** Materializing after the first item has been read leaves the shared focus on that item. */
    @Test
    void materializeLeavesFocusInPlace() throws Exception {
        List<Item> input = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            input.add(Int64Value.makeIntegerValue(i));
        }
        MultithreadedFocusTrackingIterator focus =
                new MultithreadedFocusTrackingIterator(SequenceExtent.makeSequenceExtent(input).iterate());
        // The first item is read before materializing.
        focus.next();
        focus.materialize();
        // The position stays at 1. It is neither reset nor moved to the end of the materialized
        // sequence.
        assertEquals(1, focus.position());
        assertEquals("1", focus.current().getStringValue());
    }
}
