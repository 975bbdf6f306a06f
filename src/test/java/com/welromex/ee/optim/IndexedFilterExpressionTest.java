package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class IndexedFilterExpressionTest {

    /** let $v := (...) return $v[. = 'k3'] gives the same items through the index as through the plain filter, twice. */
    @Test
    void indexedFilterMatchesPlainFilter() throws Exception {
        Configuration config = new Configuration();
        XPathContextMajor context = new Controller(config).newXPathContext();
        List<Item> items = new ArrayList<>();
        // Twenty items cycle k0 to k4, so k3 occurs four times, at i = 3, 8, 13 and 18.
        for (int i = 0; i < 20; i++) {
            items.add(new StringValue("k" + (i % 5)));
        }
        LetExpression let = new LetExpression();
        let.setVariableQName(new StructuredQName("", "", "v"));
        let.setRequiredType(SequenceType.ANY_SEQUENCE);
        let.setSequence(Literal.makeLiteral(SequenceExtent.makeSequenceExtent(items)));
        GeneralComparisonEE predicate = new GeneralComparisonEE(new ContextItemExpression(), Token.EQUALS,
                Literal.makeLiteral(new StringValue("k3")));
        predicate.setAtomicComparer(new GenericAtomicComparer(CodepointCollator.getInstance(), context));
        Expression plain = new FilterExpression(new LocalVariableReference(let), predicate);
        // The predicate is copied so the two filters do not share one predicate object.
        Expression indexed = new IndexedFilterExpression(new LocalVariableReference(let),
                (GeneralComparisonEE) predicate.copy(new RebindingMap()), true);
        // Slots are allocated once, with the plain filter in place. The indexed filter refers to
        // the same let, so it uses the same slot.
        let.setAction(plain);
        SlotManager frame = new SlotManager();
        ExpressionTool.allocateSlots(let, 0, frame);
        context.openStackFrame(frame);
        String expected = string(let.iterate(context));
        // Four matches, each followed by a space.
        assertEquals("k3 k3 k3 k3 ", expected);
        let.setAction(indexed);
        assertEquals(expected, string(let.iterate(context)));
        // the variable now holds the index, which a second search reuses
        assertInstanceOf(SearchableValue.class, context.evaluateLocalVariable(let.getLocalSlotNumber()));
        // Evaluated directly rather than through the let, so the variable is not bound again
        // before the search.
        assertEquals(expected, string(indexed.iterate(context)));
    }

    /**
     * Each item is followed by a space, including the last. An empty iterator gives "".
     */
    private static String string(SequenceIterator iter) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Item item; (item = iter.next()) != null; ) {
            sb.append(item.getStringValue()).append(' ');
        }
        return sb.toString();
    }
}
