package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.config.MultithreadingFactory;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;
import org.junit.jupiter.api.Test;

class MultithreadedItemMappingIteratorTest {

    /** Items mapped in several threads come back in input order; an empty mapping result is dropped. */
    @Test
    void mapsInThreadsKeepingOrder() throws Exception {
        List<Item> input = new ArrayList<>();
        StringBuilder expected = new StringBuilder();
        for (int i = 1; i <= 50; i++) {
            input.add(Int64Value.makeIntegerValue(i));
            // Multiples of 3 are left out: 16 of the 50, leaving 34 values, starting "10 20 40
            // 50".
            if (i % 3 != 0) {
                expected.append(i * 10).append(' ');
            }
        }
        SequenceIterator iter = new MultithreadedItemMappingIterator(SequenceExtent.makeSequenceExtent(input).iterate(),
                item -> ((IntegerValue) item).longValue() % 3 == 0 ? null : Int64Value.makeIntegerValue(((IntegerValue) item).longValue() * 10),
                new MultithreadingFactory(new EnterpriseConfiguration()));
        StringBuilder actual = new StringBuilder();
        for (Item item; (item = iter.next()) != null; ) {
            actual.append(item.getStringValue()).append(' ');
        }
        assertEquals(expected.toString(), actual.toString());
    }
}
