package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class MultithreadedForEachTest {

    /** for-each with threads="4" writes the action's results for each selected item in input order. */
    @Test
    void forEachInThreadsKeepsInputOrder() throws Exception {
        List<Item> input = new ArrayList<>();
        StringBuilder expected = new StringBuilder();
        // expected is "1 2 ... 40 ", each number followed by a space, in input order.
        for (int i = 1; i <= 40; i++) {
            input.add(Int64Value.makeIntegerValue(i));
            expected.append(i).append(' ');
        }
        // The select is a literal of the 40 integers, the action is the context item, and the
        // threads value is the string "4".
        MultithreadedForEach forEach = new MultithreadedForEach(Literal.makeLiteral(SequenceExtent.makeSequenceExtent(input)),
                new ContextItemExpression(), false, Literal.makeLiteral(new StringValue("4")));
        Controller controller = new Controller(new EnterpriseConfiguration());
        XPathContextMajor context = controller.newXPathContext();
        // The collector keeps items in the order they are written, so out-of-order thread results
        // would show in the comparison.
        SequenceCollector out = controller.allocateSequenceOutputter();
        forEach.processLeavingTail(new ComplexContentOutputter(out), context);
        StringBuilder actual = new StringBuilder();
        for (Item item : out.getList()) {
            actual.append(item.getStringValue()).append(' ');
        }
        assertEquals(expected.toString(), actual.toString());
    }

    /** threads="1" runs sequentially, still in order; a threads value that is not an integer is an error. */
    @Test
    void threadsValueRules() throws Exception {
        Controller controller = new Controller(new EnterpriseConfiguration());
        SequenceCollector out = controller.allocateSequenceOutputter();
        // threads="1" over 1, 2, 3 writes three items, with 3 last.
        forEachOverOneToThree("1").processLeavingTail(new ComplexContentOutputter(out), controller.newXPathContext());
        assertEquals(3, out.getList().size());
        assertEquals("3", out.getList().get(2).getStringValue());
        // "2.5" is rejected only when the instruction runs. The items already in out are not
        // checked again.
        XPathException err = assertThrows(XPathException.class, () -> forEachOverOneToThree("2.5")
                .processLeavingTail(new ComplexContentOutputter(out), controller.newXPathContext()));
        assertTrue(err.getMessage().contains("not an integer"));
    }

    /**
     * This builds a for-each over 1, 2, 3 whose action is the context item, with the given threads
     * string.
     */
    private static MultithreadedForEach forEachOverOneToThree(String threads) {
        List<Item> input = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            input.add(Int64Value.makeIntegerValue(i));
        }
        return new MultithreadedForEach(Literal.makeLiteral(SequenceExtent.makeSequenceExtent(input)),
                new ContextItemExpression(), false, Literal.makeLiteral(new StringValue(threads)));
    }
}
