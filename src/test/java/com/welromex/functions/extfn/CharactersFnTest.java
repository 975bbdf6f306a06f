package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class CharactersFnTest {

    @Test
    void splitsAStringKeepingSurrogatePairsTogether() throws Exception {
        // The surrogate pair counts as one character: four UTF-16 units give three items.
        Sequence result = new CharactersFn().call(null, new Sequence[]{new StringValue("a\uD83D\uDE00b")});
        List<String> chars = new ArrayList<>();
        SequenceIterator it = result.iterate();
        for (Item item; (item = it.next()) != null; ) {
            chars.add(item.getStringValue());
        }
        assertEquals(List.of("a", "\uD83D\uDE00", "b"), chars);
    }
}
