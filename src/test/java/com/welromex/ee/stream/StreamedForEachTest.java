package com.welromex.ee.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.ee.stream.adjunct.AdjacentTextNodeMergerAdjunct;
import com.welromex.ee.stream.adjunct.TryCatchAdjunct;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.TryCatch;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.expr.sort.SortKeyDefinitionList;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class StreamedForEachTest {

    /**
     * Three orders with ids 1, 2 and 3, holding 2, 1 and 3 items. The expected results in the
     * tests come from these counts.
     */
    private static final String ORDERS = "<orders>"
            + "<order id='1'><customer>Ann</customer><item/><item/></order>"
            + "<order id='2'><customer>Bob</customer><item/></order>"
            + "<order id='3'><customer>Cy</customer><item/><item/><item/></order></orders>";

    // the context item information that the configuration makes once streaming is licensed
    private final Configuration config = new Configuration() {
        @Override
        public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
            return new ContextItemStaticInfoEE(itemType, maybeUndefined);
        }
    };

    /**
     * This one static context is shared by every expression the tests build. False keeps it out of
     * backwards-compatible mode.
     */
    private final RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);

    /**
     * Recurses through all operands, so nested expressions also have the context before any
     * streamability check.
     */
    private void setContext(Expression exp) {
        exp.setRetainedStaticContext(rsc);
        for (Operand o : exp.operands()) {
            setContext(o.getChildExpression());
        }
    }

    /**
     * Builds a name test with no namespace. The name is allocated in the configuration's name
     * pool, which the controllers built from the same configuration also use.
     */
    private Expression step(int axis, int kind, String name) {
        return new AxisExpression(axis, new NameTest(kind, "", name, config.getNamePool()));
    }

    /**
     * orders/order, read from the document node.
     */
    private Expression orders() {
        return new SlashExpression(step(AxisInfo.CHILD, Type.ELEMENT, "orders"), step(AxisInfo.CHILD, Type.ELEMENT, "order"));
    }

    private Expression call(String name, Expression... args) {
        return SystemFunction.makeCall(name, rsc, args);
    }

    private StreamInstr streamInstr(Expression body) {
        // The href is never read as a file. stream() installs a resolver that returns ORDERS for
        // any href.
        StreamInstr instr = new StreamInstr(Literal.makeLiteral(new StringValue("orders.xml")), body, new ParseOptions());
        setContext(instr);
        return instr;
    }

    /** Checks the body as a strict xsl:source-document does, then streams the document through it. */
    private List<String> stream(Expression body) throws XPathException {
        StreamInstr instr = streamInstr(body);
        // The check must accept the body. A rejected body either throws, as the crawling test
        // shows, or returns false.
        assertTrue(instr.checkStreamability(new ArrayList<>(), true, true));
        Controller controller = new Controller(config);
        // Ignores href and base and always returns the fixed ORDERS text.
        controller.setStandardURIResolver((href, base) -> new StreamSource(new StringReader(ORDERS)));
        SequenceCollector result = new SequenceCollector(controller.makePipelineConfiguration());
        instr.processLeavingTail(new ComplexContentOutputter(result), new XPathContextMajor(controller));
        return strings(result);
    }

    /**
     * A node becomes "name=value" and an atomic item becomes its string value. A text node has an
     * empty display name, so it shows as "=ab".
     */
    private static List<String> strings(SequenceCollector result) {
        List<String> list = new ArrayList<>();
        for (Item item : result.getList()) {
            list.add(item instanceof NodeInfo ? ((NodeInfo) item).getDisplayName() + "=" + item.getStringValue() : item.getStringValue());
        }
        return list;
    }

    @Test
    void streamedPathStringJoinAndSumOfAPath() throws XPathException {
        // data(@id) of each order, in document order.
        assertEquals(List.of("1", "2", "3"),
                stream(new SlashExpression(orders(), call("data", step(AxisInfo.ATTRIBUTE, Type.ATTRIBUTE, "id")))));
        // The customers are joined with ";" into one string. The sum that follows is 1 + 2 + 3 =
        // 6, a single grounded value.
        assertEquals(List.of("Ann;Bob;Cy"),
                stream(call("string-join", new SlashExpression(orders(), step(AxisInfo.CHILD, Type.ELEMENT, "customer")),
                        Literal.makeLiteral(new StringValue(";")))));
        // a grounded operand of a striding path
        assertEquals(List.of("6"),
                stream(call("sum", call("data", new SlashExpression(orders(), step(AxisInfo.ATTRIBUTE, Type.ATTRIBUTE, "id"))))));
    }

    @Test
    void streamedCopyOf() throws XPathException {
        // Each customer copy keeps its name and text.
        assertEquals(List.of("customer=Ann", "customer=Bob", "customer=Cy"),
                stream(new CopyOf(new SlashExpression(orders(), step(AxisInfo.CHILD, Type.ELEMENT, "customer")),
                        true, Validation.STRIP, null, false)));
    }

    @Test
    void forEachActionsOnOneWatchManager() throws XPathException {
        // a body that reads only the attributes, and one that consumes the children of each order
        Expression[] forEaches = {
                new ForEach(orders(), call("data", step(AxisInfo.ATTRIBUTE, Type.ATTRIBUTE, "id"))),
                new ForEach(orders(), call("count", step(AxisInfo.CHILD, Type.ELEMENT, "item")))};
        Controller controller = new Controller(config);
        SequenceCollector result = new SequenceCollector(controller.makePipelineConfiguration());
        Outputter out = new ComplexContentOutputter(result);
        // the steps that StreamInstr takes for its one watch
        WatchManager wm = new WatchManager(controller.makePipelineConfiguration());
        // The context item is the watch manager's document node, so each select starts from the
        // document.
        XPathContextMajor context = new XPathContextMajor(controller).newContext();
        context.setCurrentIterator(new ManualIterator(wm.getDocumentNode()));
        wm.setXPathContext(context);
        wm.setOutputter(out);
        List<Trigger> watches = new ArrayList<>();
        for (Expression forEach : forEaches) {
            setContext(forEach);
            // Each for-each must be grounded before it is inverted into a watch.
            PostureAndSweep ps = Streamability.getStreamability(forEach,
                    new ContextItemStaticInfoEE(NodeKindTest.DOCUMENT, false, Posture.STRIDING), new ArrayList<>());
            assertEquals(Posture.GROUNDED, ps.getPosture());
            // The watch writes its results through a DecomposingFeed into the shared outputter.
            Trigger watch = Inversion.invertExpression(forEach, false).getWatch(wm, new DecomposingFeed(out, context), context);
            wm.addWatch(watch, true);
            watch.setAnchorNode(wm.getDocumentNode());
            watches.add(watch);
        }
        Sender.send(new StreamSource(new StringReader(ORDERS)), wm, new ParseOptions());
        // Watches are closed only after the whole document has been sent.
        for (Trigger watch : watches) {
            watch.close();
        }
        // each order gives its id when it starts and its count of items when it ends
        assertEquals(List.of("1", "2", "2", "1", "3", "3"), strings(result));
    }

    @Test
    void mergedTextStaysBeforeTheElementThatFollowsIt() throws XPathException {
        Controller controller = new Controller(config);
        XPathContextMajor context = new XPathContextMajor(controller);
        SequenceCollector result = new SequenceCollector(controller.makePipelineConfiguration());
        Outputter out = new ComplexContentOutputter(result);
        // The outputter is opened before any event reaches the merger.
        out.open();
        ItemFeed merger = new AdjacentTextNodeMergerAdjunct().makeItemFeed(null, new ItemFeed(out, context, true) {}, context);
        // "a" and "b" must come out as one text node "ab", placed before element e. "c" stays
        // inside e and "d" follows it.
        merger.characters("a", Loc.NONE, 0);
        merger.characters("b", Loc.NONE, 0);
        merger.startElement(new NoNamespaceName("e"), Untyped.getInstance(), Loc.NONE, 0);
        merger.characters("c", Loc.NONE, 0);
        merger.endElement();
        merger.characters("d", Loc.NONE, 0);
        merger.close();
        out.close();
        assertEquals(List.of("=ab", "e=c", "=d"), strings(result));
    }

    @Test
    void crawlingForEachIsRejectedWhenItsBodyConsumes() throws XPathException {
        List<String> reasons = new ArrayList<>();
        // A crawling select is accepted when the body only reads attributes.
        assertTrue(streamInstr(new ForEach(step(AxisInfo.DESCENDANT, Type.ELEMENT, "order"),
                call("data", step(AxisInfo.ATTRIBUTE, Type.ATTRIBUTE, "id")))).checkStreamability(reasons, true, true));
        // The same crawling select with a body that atomizes the context item consumes, so the
        // check throws XTSE3430.
        XPathException e = assertThrows(XPathException.class, () -> streamInstr(new ForEach(
                step(AxisInfo.DESCENDANT, Type.ELEMENT, "customer"), call("data", new ContextItemExpression())))
                .checkStreamability(reasons, true, true));
        assertEquals("XTSE3430", e.getErrorCodeLocalPart());
        assertTrue(e.getMessage().contains("the select expression is crawling and the body is consuming"), e.getMessage());
    }

    @Test
    void caughtErrorReplacesTheBufferedTryOutput() throws XPathException {
        TryCatch tryCatch = new TryCatch(Literal.makeLiteral(new StringValue("partial")));
        // The catch matches any error code.
        tryCatch.addCatchExpression(code -> true, Literal.makeLiteral(new StringValue("caught")));
        setContext(tryCatch);
        TryCatchAdjunct adjunct = new TryCatchAdjunct();
        adjunct.setExpression(tryCatch);
        Controller controller = new Controller(config);
        XPathContextMajor context = new XPathContextMajor(controller);
        SequenceCollector result = new SequenceCollector(controller.makePipelineConfiguration());
        ItemFeed feed = adjunct.makeItemFeed(null, new DecomposingFeed(new ComplexContentOutputter(result), context), context);
        // The feed must be opened before items are appended.
        feed.open(new Terminator());
        feed.append(new StringValue("partial"));
        // The error comes after output has already been appended. The try output is buffered, so
        // the catch result can replace it.
        feed.dynamicError(new XPathException("failed", "FOER0000"));
        feed.close();
        // only the catch result, not the buffered output of the try clause
        assertEquals(List.of("caught"), strings(result));
    }

    @Test
    void streamedGroupByLeavesOutAnOrderWithNoKey() throws XPathException {
        // for-each-group select="orders/order" group-by="@id" (inside xsl:fork), body count(item)
        Expression select = orders();
        // The second order in this test's document has no id, so its key is empty.
        Expression key = call("data", step(AxisInfo.ATTRIBUTE, Type.ATTRIBUTE, "id"));
        Expression body = call("count", step(AxisInfo.CHILD, Type.ELEMENT, "item"));
        // Only the getters that streaming reads are supplied. getGroupIterator and
        // processLeavingTail throw, so the streamed path must never call them.
        ForEachGroup groupBy = new ForEachGroup() {
            public Expression getSelectExpression() { return select; }
            public Expression getActionExpression() { return body; }
            public int getAlgorithm() { return 0; }
            public Expression getGroupingKey() { return key; }
            public StringCollator getCollation() { return null; }
            public boolean isComposite() { return false; }
            public boolean isInFork() { return true; }
            public SortKeyDefinitionList getSortKeyDefinitions() { return null; }
            public GroupIterator getGroupIterator(Expression s, XPathContext c) { throw new UnsupportedOperationException(); }
            public TailCall processLeavingTail(Outputter o, XPathContext c) { throw new UnsupportedOperationException(); }
        };
        // The select, key and body get their context here directly, as well as through
        // streamInstr.
        setContext(select);
        setContext(key);
        setContext(body);
        StreamInstr instr = streamInstr(groupBy);
        assertTrue(instr.checkStreamability(new ArrayList<>(), true, true));
        Controller controller = new Controller(config);
        // Groups by id: key 1 has 2 items and key 2 has 1. The order with no id joins no group.
        controller.setStandardURIResolver((href, base) -> new StreamSource(new StringReader(
                "<orders><order id='1'><item/><item/></order><order><item/></order><order id='2'><item/></order></orders>")));
        SequenceCollector result = new SequenceCollector(controller.makePipelineConfiguration());
        instr.processLeavingTail(new ComplexContentOutputter(result), new XPathContextMajor(controller));
        assertEquals(List.of("2", "1"), strings(result));
    }

    @Test
    void letSelectThatConsumesNothingIsRefusedWithoutRecursion() {
        // for-each select="let $x := 'x' return ." with a consuming body
        LetExpression let = new LetExpression();
        // The let binds a literal and then returns the context item, so the select itself consumes
        // nothing.
        let.setVariableQName(new StructuredQName("", "", "x"));
        let.setSequence(Literal.makeLiteral(new StringValue("x")));
        let.setAction(new ContextItemExpression());
        // The refusal must surface as an XPathException with code SXST0067.
        XPathException e = assertThrows(XPathException.class,
                () -> stream(new ForEach(let, call("count", step(AxisInfo.CHILD, Type.ELEMENT, "orders")))));
        assertEquals("SXST0067", e.getErrorCodeLocalPart());
    }
}
