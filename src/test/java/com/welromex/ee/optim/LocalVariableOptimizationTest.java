package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.GlobalVariableManager;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class LocalVariableOptimizationTest {

    /**
     * JUnit 5 makes a new instance for each test method by default, so each test gets its own
     * configuration and context.
     */
    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    private final ExpressionVisitor visitor = ExpressionVisitor.make(new IndependentContext(config));
    private final OptimizerEE optimizer = new OptimizerEE(config);
    private final XPathContextMajor context = new Controller(config).newXPathContext();

    LocalVariableOptimizationTest() {
        optimizer.setOptimizerOptions(OptimizerOptions.FULL_EE_OPTIMIZATION);
    }

    /**
     * The let accepts any sequence. The caller sets the action.
     */
    private static LetExpression let(String name, Expression sequence) {
        LetExpression let = new LetExpression();
        let.setVariableQName(new StructuredQName("", "", name));
        let.setRequiredType(SequenceType.ANY_SEQUENCE);
        let.setSequence(sequence);
        return let;
    }

    /** let $m := . return $m * string-length(string-join(('north','south','east'), '/')): only the call is lifted, and the value stays 48. */
    @Test
    void extractionLeavesLocalVariableInScope() throws Exception {
        RetainedStaticContext rsc = visitor.getStaticContext().makeRetainedStaticContext();
        // string-join gives "north/south/east", which is 5 + 1 + 5 + 1 + 4 = 16 characters, so
        // with the focus 3 the product is 48.
        Expression join = SystemFunction.makeCall("string-join", rsc, Literal.makeLiteral(SequenceExtent.makeSequenceExtent(
                Arrays.asList(new StringValue("north"), new StringValue("south"), new StringValue("east")))),
                Literal.makeLiteral(new StringValue("/")));
        Expression length = SystemFunction.makeCall("string-length", rsc, join);
        LetExpression let = let("m", new ContextItemExpression());
        ArithmeticExpression times = new ArithmeticExpression(new LocalVariableReference(let), Token.MULT, length);
        times.setCalculator(Calculator.INTEGER_INTEGER[2]);
        times.setRetainedStaticContext(rsc);
        let.setAction(times);
        let.setRetainedStaticContext(rsc);
        List<GlobalVariable> globals = new ArrayList<>();
        // This records every promoted global. getEquivalentVariable returns null, so no existing
        // global is reused and each promotion adds a new one.
        GlobalVariableManager manager = new GlobalVariableManager() {
            public void addGlobalVariable(GlobalVariable variable) {
                globals.add(variable);
            }

            public GlobalVariable getEquivalentVariable(Expression select) {
                return null;
            }
        };
        // The focus is set to the integer 3, and next() positions it on that item so that . gives
        // 3.
        context.trackFocus(SingletonIterator.makeIterator(Int64Value.makeIntegerValue(3))).next();
        SlotManager frame = new SlotManager();
        ExpressionTool.allocateSlots(let, 0, frame);
        context.openStackFrame(frame);
        // The value before promotion is taken so it can be compared with the value after.
        assertEquals("48", let.evaluateItem(context).getStringValue());

        Expression result = optimizer.promoteExpressionsToGlobal(let, manager, visitor);

        // The let comes back as it was, since $m depends on the focus. Only the focus-independent
        // length call is lifted.
        assertSame(let, result);
        assertEquals("48", let.evaluateItem(context).getStringValue());
        assertEquals(1, globals.size());
        // The global's body is the very length call object, not a copy of it.
        assertSame(length, globals.get(0).getBody());
        // The multiplication's right operand now reads the new global.
        assertInstanceOf(GlobalVariableReference.class, times.getRhsExpression());
    }

    /** $v[. = 'k3'] on a let variable is indexed inside a for, giving the plain filter's items; outside a loop it is left alone. */
    @Test
    void filterOnVariableIsIndexedOnlyInLoop() throws Exception {
        // Twenty items cycle k0 to k4, so k3 occurs four times.
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            items.add(new StringValue("k" + (i % 5)));
        }
        LetExpression let = let("v", Literal.makeLiteral(SequenceExtent.makeSequenceExtent(items)));
        ForExpression loop = new ForExpression();
        loop.setVariableQName(new StructuredQName("", "", "i"));
        // The loop runs twice, so the filter gives its four k3 items twice.
        loop.setSequence(Literal.makeLiteral(SequenceExtent.makeSequenceExtent(
                Arrays.asList(Int64Value.makeIntegerValue(1), Int64Value.makeIntegerValue(2)))));
        GeneralComparisonEE predicate = new GeneralComparisonEE(new ContextItemExpression(), Token.EQUALS,
                Literal.makeLiteral(new StringValue("k3")));
        predicate.setAtomicComparer(new GenericAtomicComparer(CodepointCollator.getInstance(), context));
        FilterExpression filter = new FilterExpression(new LocalVariableReference(let), predicate);
        let.setAction(filter);
        // Here the filter sits directly under the let, and the same filter object comes back.
        assertSame(filter, optimizer.tryIndexedFilter(filter, visitor, true, false));

        // The filter now sits under the for. The same call, with the same arguments, then rewrites
        // it.
        loop.setAction(filter);
        let.setAction(loop);
        SlotManager frame = new SlotManager();
        // Slots are allocated after the tree is rearranged, so both $v and $i get one.
        ExpressionTool.allocateSlots(let, 0, frame);
        context.openStackFrame(frame);
        String plain = string(let.iterate(context));
        assertEquals("k3 k3 k3 k3 k3 k3 k3 k3 ", plain);

        Expression indexed = optimizer.tryIndexedFilter(filter, visitor, true, false);

        assertInstanceOf(IndexedFilterExpression.class, indexed);
        // The indexed filter replaces the plain one inside the loop and uses the slots already
        // allocated.
        loop.setAction(indexed);
        assertEquals(plain, string(let.iterate(context)));
    }

    private static String string(SequenceIterator iter) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Item item; (item = iter.next()) != null; ) {
            sb.append(item.getStringValue()).append(' ');
        }
        return sb.toString();
    }
}
