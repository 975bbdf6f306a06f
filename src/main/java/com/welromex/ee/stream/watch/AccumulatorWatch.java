/*
 * Keeps the running value of one streaming accumulator as nodes go past, applying its rules in
 * document order. open() computes the initial value. At each node start, startSelectedParentNode
 * (for parent nodes) or processItem (for leaves) applies a matching pre-descent rule. At each node
 * end, endSelectedParentNode or processItem applies a matching post-descent rule. Pre-descent
 * values are kept per depth, so getPreDescentValue can answer for an open ancestor, while
 * post-descent queries read the single running value. The getters can force a node's phase ahead
 * of its streaming event, and the remembered last node numbers then turn the later event into a
 * no-op. Evaluation errors are stored as values and thrown only when a value is read.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.SnapshotFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRule;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.Evaluator;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.functions.AccumulatorFn;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.ExternalObject;
import net.sf.saxon.value.ObjectValue;

public class AccumulatorWatch extends PatternWatch {

    private Accumulator accumulator;
    private SimpleMode preDescentMode;
    private SimpleMode postDescentMode;
    /**
     * Pre-descent value per depth; getPreDescentValue reads index getDepth() of the node, and
     * slots deeper than the current node keep old values until that depth is written again.
     */
    private Stack<Sequence> preDescentStack = new Stack<Sequence>();
    /**
     * One outputter per node whose post-descent rule captures, pushed at the node's start and
     * popped by applyRule when that rule fires, so the most recently opened capture is used first.
     */
    private Stack<ComplexContentOutputter> captureStack = new Stack<ComplexContentOutputter>();
    /**
     * Running accumulator value, or an ObjectValue wrapping the XPathException from a failed
     * evaluation.
     */
    private Sequence currentValue;
    /**
     * Last nodes whose pre-descent and post-descent phases ran; compared by node number so the
     * same phase is not run twice for one node.
     */
    private FleetingNode lastPredescentNode = null;
    private FleetingNode lastPostdescentNode = null;
    /**
     * Phase whose rule is being evaluated at this moment, null otherwise; exposed through
     * isBeingComputed.
     */
    private AccumulatorFn.Phase beingComputed = null;
    private XPathContextMajor context;
    private WatchManager watchManager;
    /**
     * Shared stack of open nodes set through setNodeStack; its size gives the depth slot used in
     * preDescentStack and its top is the node ended in endSelectedParentNode.
     */
    private Stack<FleetingNode> nodeStack;

    public AccumulatorWatch(Accumulator accumulator) {
        this.accumulator = accumulator;
        preDescentMode = accumulator.getPreDescentRules();
        postDescentMode = accumulator.getPostDescentRules();
        // Selects every node so that all start, end and leaf events reach this watch; which of
        // them change the value is decided by the two rule modes.
        setSelection(new NodeTestPattern(AnyNodeTest.getInstance()));
    }

    public Accumulator getAccumulator() {
        return accumulator;
    }


    public XPathContext getContext() {
        return context;
    }

    /**
     * setWatchManager must be called first, because the context is derived from the manager's
     * context. The stack frame is sized for the initial-value expression's variables, and the
     * ManualIterator becomes the focus that later handlers move node by node. An evaluation error
     * is not thrown here: it becomes the current value, applyRule passes it on unchanged, and
     * detectErrorValue throws it when a value is read.
     */
    @Override
    public void open(Terminator terminator) throws XPathException {
        context = watchManager.getXPathContext().newCleanContext();
        context.setCurrentComponent(accumulator.getDeclaringComponent());
        SlotManager slotManager = accumulator.getSlotManagerForInitialValueExpression();
        context.setStackFrame(slotManager, SequenceTool.makeSequenceArray(slotManager.getNumberOfVariables()));
        context.setCurrentIterator(new ManualIterator());
        try {
            currentValue = ExpressionTool.eagerEvaluate(accumulator.getInitialValueExpression(), getContext());
        } catch (XPathException err) {
            currentValue = new ObjectValue<XPathException>(err);
        }
    }

    public void setNodeStack(Stack<FleetingNode> stack) {
        nodeStack = stack;
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    /**
     * Does nothing if this node's pre-descent phase already ran, for example when
     * getPreDescentValue forced it. The stored value is the one after any matching pre-descent
     * rule, or the unchanged running value if no rule matched. Returns null, adding no receiver.
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        int nodeNr = node.getNodeNumber();
        if (lastPredescentNode != null && nodeNr == lastPredescentNode.getNodeNumber()) {
            return null;
        }
        lastPredescentNode = node;
        ManualIterator iter = (ManualIterator) context.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        Rule rule = preDescentMode.getRule(node, context);
        Sequence value = currentValue;
        if (rule != null) {
            beingComputed = AccumulatorFn.Phase.BEFORE;
            value = applyRule(node, rule);
            beingComputed = null;
            currentValue = value;
            if (accumulator.isTracing()) {
                context.getConfiguration().getLogger().info(accumulator.getAccumulatorName().getDisplayName() + " BEFORE " + Navigator.getPath(node) + ": " + Err.depictSequence(value));
            }
        }
        // A capturing post-descent rule needs the node's whole subtree, so a snapshot watch
        // anchored at this node is registered now and its outputter is pushed for applyRule to pop
        // at the node's end.
        Rule capture = postDescentMode.getRule(node, context);
        if (capture != null && ((AccumulatorRule)capture.getAction()).isCapturing()) {
            SequenceCollector collector = new SequenceCollector(getPipelineConfiguration());
            ComplexContentOutputter outputter = new ComplexContentOutputter(collector);
            ItemFeed feed = new DecomposingFeed(outputter, context);
            Watch snapshotWatch = SnapshotFeed.getWatch(feed, AnchorPattern.getInstance(), watchManager, context);
            watchManager.addWatch(snapshotWatch, true);
            captureStack.push(outputter);
        }
        // Written at nodeStack.size()-1, while processItem writes at nodeStack.size(). Both go
        // through setAtDepth.
        int depth = nodeStack.size();
        setAtDepth(preDescentStack, depth-1, value);
        return null;
    }

    /**
     * Computes the next value from the rule's new-value expression, with the current value bound
     * to local slot 0 and the node as context item. If the current value is already a stored
     * error, it is returned unchanged, so after one failure no later rule runs and the error
     * persists until it is read. A new error is wrapped the same way rather than thrown.
     */
    private Sequence applyRule(FleetingNode node, Rule rule) throws XPathException {
        if (currentValue instanceof ExternalObject && ((ExternalObject) currentValue).getObject() instanceof XPathException) {
            return currentValue;
        }
        AccumulatorRule target = (AccumulatorRule) rule.getAction();
        Expression delta = target.getNewValueExpression();
        XPathContextMajor newContext = context.newCleanContext();
        Controller controller = newContext.getController();
        assert controller != null;
        NodeInfo targetNode = node;
        // For a capturing post-descent rule, the context item is the first item collected by the
        // snapshot begun in startSelectedParentNode, not the streamed node.
        if (target.isPostDescent() && target.isCapturing()) {
            ComplexContentOutputter outputter = captureStack.pop();
            SequenceCollector collector = (SequenceCollector) outputter.getReceiver();
            targetNode = (NodeInfo) collector.getFirstItem();
        }
        ManualIterator initialNode = new ManualIterator(targetNode);
        newContext.setCurrentIterator(initialNode);
        newContext.openStackFrame(target.getStackFrameMap());
        newContext.setLocalVariable(0, currentValue);
        newContext.setCurrentComponent(accumulator.getDeclaringComponent());
        newContext.setTemporaryOutputState(130);
        try {
            return Evaluator.EAGER_SEQUENCE.evaluate(delta, newContext);
        } catch (XPathException e) {
            return new ObjectValue<XPathException>(e);
        }
    }

    /**
     * Pushes when depth is at or past the top and overwrites otherwise. For example, with three
     * entries, depth 3 pushes to index 3 and depth 1 replaces index 1.
     */
    private static void setAtDepth(Stack<Sequence> stack, int depth, Sequence value) {
        if (depth >= stack.size()) {
            stack.push(value);
        } else {
            stack.set(depth, value);
        }
    }

    /**
     * True only while a rule of the given phase is evaluated; for example, BEFORE holds just
     * during a pre-descent rule, and a null phase matches when no rule is running.
     */
    public boolean isBeingComputed(AccumulatorFn.Phase phase) {
        return beingComputed == phase;
    }


    /**
     * Handles a node that has no descendant events, so both phases run together: the pre-descent
     * rule, then recording the value at the current depth, then the post-descent rule on the
     * updated value. Attribute nodes are ignored.
     */
    @Override
    public void processItem(Item item) throws XPathException {
        FleetingNode node = (FleetingNode)item;
        if (node.getNodeKind() == Type.ATTRIBUTE) {
            return;
        }
        ManualIterator iter = (ManualIterator) context.getCurrentIterator();
        iter.setContextItem(item);
        iter.incrementPosition();
        int nodeNr = node.getNodeNumber();
        // A node whose pre-descent phase already ran is skipped entirely here, including its
        // post-descent rule.
        if (lastPredescentNode != null && nodeNr == lastPredescentNode.getNodeNumber()) {
            return;
        }
        lastPredescentNode = node;
        Rule rule = preDescentMode.getRule(item, context);
        if (rule != null) {
            beingComputed = AccumulatorFn.Phase.BEFORE;
            currentValue = applyRule(node, rule);
            beingComputed = null;
            if (accumulator.isTracing()) {
                context.getConfiguration().getLogger().info(accumulator.getAccumulatorName().getDisplayName() + " BEFORE " + Navigator.getPath(node) + ": " + Err.depictSequence(currentValue));
            }
        }
        int depth = nodeStack.size();
        setAtDepth(preDescentStack, depth, currentValue);
        rule = postDescentMode.getRule(item, context);
        if (rule != null) {
            beingComputed = AccumulatorFn.Phase.AFTER;
            currentValue = applyRule(node, rule);
            beingComputed = null;
            if (accumulator.isTracing()) {
                context.getConfiguration().getLogger().info(accumulator.getAccumulatorName().getDisplayName() + " AFTER " + Navigator.getPath(node) + ": " + Err.depictSequence(currentValue));
            }
        }
    }

    /**
     * Applies the post-descent rule to the node on top of nodeStack, unless that node's
     * post-descent phase already ran.
     */
    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        FleetingNode node = nodeStack.peek();
        int nodeNr = node.getNodeNumber();
        if (lastPostdescentNode != null && nodeNr == lastPostdescentNode.getNodeNumber()) {
            return;
        }
        lastPostdescentNode = node;
        Rule rule = postDescentMode.getRule(node, context);
        if (rule != null) {
            beingComputed = AccumulatorFn.Phase.AFTER;
            currentValue = applyRule(node, rule);
            beingComputed = null;
            if (accumulator.isTracing()) {
                context.getConfiguration().getLogger().info(accumulator.getAccumulatorName().getDisplayName() + " AFTER " + Navigator.getPath(node) + ": " + Err.depictSequence(currentValue));
            }
        }
    }


    /**
     * Nothing is released, so currentValue stays as it was.
     */
    @Override
    public void close() throws XPathException {

    }

    /**
     * Forces the pre-descent phase when the node's number is greater than that of the last
     * pre-descent node. It then reads the slot for the node's depth and throws the stored error if
     * that slot holds one.
     */
    public Sequence getPreDescentValue(FleetingNode node) throws XPathException {
        if (lastPredescentNode == null || node.getNodeNumber() > lastPredescentNode.getNodeNumber()) {
            if (node instanceof FleetingParentNode) {
                startSelectedParentNode((FleetingParentNode) node, Loc.NONE);
            } else {
                processItem(node);
            }
        }
        // Only the value recorded in this node's depth slot is checked.
        Sequence value = preDescentStack.get(node.getDepth());
        detectErrorValue(value);
        return value;
    }

    private void detectErrorValue(Sequence value) throws XPathException {
        if (value instanceof ExternalObject && ((ExternalObject) value).getObject() instanceof XPathException) {
            throw (XPathException)((ExternalObject) value).getObject();
        }
    }

    /**
     * Same read as getPreDescentValue, but by explicit depth and without forcing any processing.
     */
    public Sequence getPreDescentValueAtDepth(int depth) throws XPathException {
        Sequence value = preDescentStack.get(depth);
        detectErrorValue(value);
        return value;
    }

    /**
     * A null node means the node on top of nodeStack. If the node is not the last one whose
     * post-descent phase ran, that phase is forced, and for a parent node endSelectedParentNode
     * acts on the top of nodeStack rather than on the argument. The result is the running value,
     * not a per-node record.
     */
    public Sequence getPostDescentValue(FleetingNode node) throws XPathException {
        if (node == null) {
            node = nodeStack.peek();
        }
        if (lastPostdescentNode == null || node.getNodeNumber() != lastPostdescentNode.getNodeNumber()) {
            if (node instanceof FleetingParentNode) {
                endSelectedParentNode(Loc.NONE);
            } else {
                processItem(node);
            }
        }
        Sequence value = currentValue;
        detectErrorValue(value);
        return value;
    }

}
