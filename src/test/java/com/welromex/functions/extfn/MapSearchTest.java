package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class MapSearchTest {

    @Test
    void findsKeysInNestedMapsAndArrays() throws Exception {
        // outer is {k: 1, n: [{k: 2}]}. The inner map is reachable only through the array.
        DictionaryMap inner = new DictionaryMap();
        inner.initialPut("k", Int64Value.makeIntegerValue(2));
        DictionaryMap outer = new DictionaryMap();
        outer.initialPut("k", Int64Value.makeIntegerValue(1));
        outer.initialPut("n", new SimpleArrayItem(List.<GroundedValue>of(inner)));
        // There is one map per match, with the match found in outer before the one nested inside
        // it.
        Sequence hits = new MapSearch().call(null, new Sequence[]{outer, new StringValue("k")});
        List<String> values = new ArrayList<>();
        SequenceIterator it = hits.iterate();
        for (Item hit; (hit = it.next()) != null; ) {
            values.add(((MapItem) hit).get(new StringValue("value")).getStringValue());
        }
        assertEquals(List.of("1", "2"), values);
    }
}
