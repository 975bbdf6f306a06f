package com.welromex.xsltextn.instruct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class DeepUpdateTest {

    @Test
    void chosenArrayIsReplacedInACopyOfTheMap() throws XPathException {
        SimpleArrayItem inner = new SimpleArrayItem(List.of(new Int64Value(1), new Int64Value(2)));
        HashTrieMap root = new HashTrieMap();
        root.initialPut(new StringValue("a"), inner);
        root.initialPut(new StringValue("b"), new Int64Value(3));

        // The select literal is the very array held under a, so that array is the item replaced.
        DeepUpdate update = new DeepUpdate(Literal.makeLiteral(root), Literal.makeLiteral(inner),
                Literal.makeLiteral(new Int64Value(99)));
        // A new map comes back; the map passed in is not changed.
        HashTrieMap result = (HashTrieMap) update.evaluateItem(new XPathContextMajor(new Controller(new Configuration())));

        assertEquals(99L, ((Int64Value) result.get(new StringValue("a")).head()).longValue());
        // Entries that were not chosen keep their values.
        assertEquals(3L, ((Int64Value) result.get(new StringValue("b")).head()).longValue());
        // The original map still holds the original array, so nothing was updated in place.
        assertSame(inner, root.get(new StringValue("a")));
    }

    /** "." in select and action is the root or the chosen item, not the focus outside the instruction. */
    @Test
    void selectAndActionDoNotDependOnTheOuterFocus() {
        HashTrieMap root = new HashTrieMap();
        root.initialPut(new StringValue("a"), new Int64Value(1));
        DeepUpdate update = new DeepUpdate(Literal.makeLiteral(root), new ContextItemExpression(),
                new ContextItemExpression());
        // No focus dependency is reported, so the instruction can run where there is no outer
        // context item.
        assertEquals(0, update.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS);
    }
}
