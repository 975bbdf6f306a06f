/*
 * Carries out template application during a streamed pass: each selected node or item is matched
 * against a mode's rules, and the matching template or built-in action runs. Parent nodes arrive
 * through startSelectedParentNode. It runs a non-consuming template body at once, registers a
 * watch from the template's inversion for a consuming body, or carries out a built-in action by
 * registering copy or child-selection watches, some holding nested ApplyTemplatesAction instances.
 * Other items go to append, which evaluates the rule directly and reports failures through
 * dynamicError. setMode must precede open, and one localContext is reused for every item, with
 * each rule opening its own stack frame in it.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingSequenceWriter;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.feed.ShallowCopyEventFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.trans.TemplateRuleEE;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ITemplateCall;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.MultipleNodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.BuiltInRuleSet;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleSetWithWarnings;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;

public class ApplyTemplatesAction extends ItemFeed {

    /**
     * Mode whose rules are searched; it must be set before open, which installs it in the context.
     */
    private Component.M mode;
    private XPathContextMajor localContext;
    private WatchManager watchManager;
    /**
     * Non-tunnel and tunnel parameters passed to every template invoked. open computes them from
     * the expression, and nested actions, which have no expression, get them through the setters.
     */
    private ParameterSet actualParams = null;
    private ParameterSet tunnelParams = null;
    /**
     * Read once from the controller at construction; when true, the start and end of each item are
     * reported to the trace listener.
     */
    boolean tracing;

    public ApplyTemplatesAction(Expression expression, ItemFeed result, XPathContext context) {
        super(expression, result, context);
        tracing = context.getController().isTracing();
    }

    /**
     * Parameters are computed only when there is an expression; the nested actions built in this
     * class pass null and receive parameters through the setters beforehand. The new context gets
     * a fresh ManualIterator, whose position then counts the items processed, and has no current
     * group or merge-group iterator.
     */
    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        ITemplateCall exp = (ITemplateCall) getExpression();
        if (exp != null) {
            computeActualParams(exp.getActualParams());
            computeTunnelParams(exp.getTunnelParams());
        }
        localContext = getContext().newContext();

        ManualIterator iter = new ManualIterator();
        localContext.setCurrentIterator(iter);
        localContext.setCurrentComponent(mode);
        localContext.setLocalParameters(actualParams);
        localContext.setTunnelParameters(tunnelParams);
        localContext.setCurrentMode(mode);
        localContext.setCurrentComponent(mode);
        localContext.setCurrentGroupIterator(null);
        localContext.setCurrentMergeGroupIterator(null);
    }

    /**
     * Evaluates the with-param expressions in the caller's context into a ParameterSet;
     * computeTunnelParams does the same for tunnel parameters.
     */
    public void computeActualParams(WithParam[] params) throws XPathException {
        actualParams = Instruction.assembleParams(getContext(), params);
    }

    public void computeTunnelParams(WithParam[] params) throws XPathException {
        tunnelParams = Instruction.assembleTunnelParams(getContext(), params);
    }

    public void setActualParams(ParameterSet params) {
        actualParams = params;
    }

    public void setTunnelParams(ParameterSet params) {
        tunnelParams = params;
    }


    protected XPathContext getLocalContext() {
        return localContext;
    }

    public void setMode(Component.M mode) {
        this.mode = mode;
    }

    public Component getMode() { return mode; }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }


    /**
     * Returns null on every path that does not throw, and work on the node's content is left to
     * watches registered here with watchManager. When no rule matches, the built-in rule set gives
     * an action array for the node's kind, and its first entry chooses the case.
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (tracing) {
            TraceListener listener = getContext().getController().getTraceListener();
            listener.startCurrentItem(node);
        }
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        ComponentInversion inversion = null;
        Rule rule = getRule(node);
        // Output produced in this method goes through this writer to the next outputter.
        StreamingSequenceWriter streamingSequenceWriter =
                new StreamingSequenceWriter(getPipelineConfiguration(), getNextOutputter());
        if (rule == null) {
            // No explicit template rule - check for built-in rule
            BuiltInRuleSet builtInRuleSet = mode.getActor().getBuiltInRuleSet();
            // A warning-emitting built-in rule set reports the unmatched node before its action
            // runs.
            if (builtInRuleSet instanceof RuleSetWithWarnings) {
                ((RuleSetWithWarnings) builtInRuleSet).outputWarning(node, localContext);
            }
            int[] action = builtInRuleSet.getActionForParentNodes(node.getNodeKind());
            switch (action[0]) {
                case 1: {
                    // copy the whole subtree to the result
                    ItemFeed out = new NoOpenOrCloseFeed(getResult(), getContext());
                    // The copy watch is anchored to this node through AnchorPattern and writes to
                    // the result through a NoOpenOrCloseFeed wrapper.
                    Watch copyWatch = CopyOfFeed.getWatch(out, AnchorPattern.getInstance(), watchManager, getContext());
                    watchManager.addWatch(copyWatch, true);
                    return null;
                }
                case 3:
                    // skip the children
                    return null;
                case 4: {
                    // Raised with the caller's location and names the node by its path.
                    XPathException err = new XPathException("No user-defined template rule matches the node " + Navigator.getPath(node), "XTDE0555");
                    err.setLocator(locationId);
                    throw err;
                }
                case 5: {
                    // shallow copy the node, applying templates to its children
                    XPathContext context = localContext;
                    Outputter cco = getNextOutputter();
                    // The nested action's output passes through the shallow-copy feed and a
                    // DecomposingFeed to the current outputter, and the trigger runs it on this
                    // node's children with the same mode and parameters.
                    ShallowCopyEventFeed copyFeed = new ShallowCopyEventFeed(mode.getActor(),
                            new DecomposingFeed(cco, context), context);
                    ApplyTemplatesAction action2 = new ApplyTemplatesAction(null, copyFeed, context);
                    action2.setMode(mode);
                    action2.setWatchManager(watchManager);
                    action2.setActualParams(actualParams);
                    action2.setTunnelParams(tunnelParams);
                    watchManager.addWatch(new Trigger(CHILD_NODE_SELECTION, action2, context), true);
                    return null;
                }
                default:
                    // Every entry of the array is scanned, so a 6 and a 7 can both be present; the
                    // attribute step applies only to element nodes.
                    boolean applyTemplatesToAttributes = false;
                    boolean applyTemplatesToChildren = false;
                    for (int i : action) {
                        if (i == 6) {
                            applyTemplatesToAttributes = true;
                        } else if (i == 7) {
                            applyTemplatesToChildren = true;
                        }
                    }
                    if (applyTemplatesToAttributes && node.getNodeKind() == Type.ELEMENT) {
                        // Apply templates to the attributes of the element
                        AxisIterator atts = node.iterateAxis(AxisInfo.ATTRIBUTE);
                        // Attributes are processed by ordinary applyTemplates over the attribute
                        // axis, in a new context whose focus tracks that iterator, writing through
                        // the streaming writer.
                        XPathContextMajor newContext = localContext.newContext();
                        newContext.trackFocus(atts);
                        mode.getActor().applyTemplates(actualParams, tunnelParams, null,
                                new ComplexContentOutputter(streamingSequenceWriter), newContext, locationId);
                    }
                    if (applyTemplatesToChildren) {
                        ItemFeed out = new NoOpenOrCloseFeed(getResult(), localContext);
                        // Unlike case 5, this nested action uses the outer context and writes
                        // straight to the result rather than through a copy feed.
                        ApplyTemplatesAction action2 = new ApplyTemplatesAction(null, out, getContext());
                        action2.setMode(mode);
                        action2.setWatchManager(watchManager);
                        action2.setActualParams(actualParams);
                        action2.setTunnelParams(tunnelParams);
                        Watch watch = new Trigger(CHILD_NODE_SELECTION, action2, localContext);
                        watchManager.addWatch(watch, true);
                    }
            }
        } else {
            TemplateRuleEE template = (TemplateRuleEE) rule.getAction();
            template.initialize();
            Expression body = template.getBody();
            // A body whose sweep is not consuming runs immediately in localContext with the
            // template's stack frame. A consuming body instead uses the template's inversion,
            // whose stack frame is opened here and whose watch is registered after this branch.
            if (Streamability.getSweep(body) != Sweep.CONSUMING) {
                // Process the body using normal push logic, sending the results directly to the final result destination
                localContext.openStackFrame(template.getStackFrameMap());
                localContext.setLocalParameters(actualParams);
                localContext.setTunnelParameters(tunnelParams);
                localContext.setCurrentTemplateRule(rule);
                localContext.setCurrentMode(mode);
                localContext.setCurrentComponent(mode);
                localContext.setCurrentMergeGroupIterator(null);
                body.process(new ComplexContentOutputter(streamingSequenceWriter), localContext);
            } else {
                inversion = template.getInversion();
                localContext.openStackFrame(inversion.getStackFrame());
                localContext.setLocalParameters(actualParams);
                localContext.setTunnelParameters(tunnelParams);
                localContext.setCurrentTemplateRule(rule);
                localContext.setCurrentMode(mode);
                localContext.setCurrentComponent(mode);
                localContext.setCurrentMergeGroupIterator(null);
                // Create a watch to process the body
                // Handled below
            }
        }
        // The inversion's watch is anchored to this node and added to watchManager, and it sends
        // output to the result through NoOpenOrCloseFeed.
        if (inversion != null) {
            Watch watch = inversion.getWatch(watchManager, new NoOpenOrCloseFeed(getResult(), getContext()), localContext);
            watch.setAnchorNode(node);
            watchManager.addWatch(watch, true);
        }
        return null;
    }

    /**
     * Rule lookup for parent nodes, made in localContext after its focus has been moved to the
     * node; append looks rules up through the mode directly.
     */
    protected Rule getRule(FleetingNode node) throws XPathException {
        return mode.getActor().getRule(node, localContext);
    }

    /**
     * Does nothing once this feed has failed. An item with no explicit rule is processed by the
     * mode's built-in rules with the current parameters; otherwise the template is applied in
     * localContext with its own stack frame. An evaluation error goes to dynamicError and returns
     * early, so no trace end event is sent for that item.
     */
    @Override
    public void append(Item item) throws XPathException {
        if (!hasFailed()) {
            if (tracing) {
                TraceListener listener = getContext().getController().getTraceListener();
                listener.startCurrentItem(item);
            }
            ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
            iter.setContextItem(item);
            iter.incrementPosition();

            Rule rule = mode.getActor().getRule(item, localContext);
            localContext.setCurrentTemplateRule(rule);
            localContext.setCurrentComponent(mode);
            localContext.setCurrentMode(mode);
            StreamingSequenceWriter streamingSequenceWriter =
                    new StreamingSequenceWriter(getPipelineConfiguration(), getNextOutputter());
            ComplexContentOutputter output = new ComplexContentOutputter(streamingSequenceWriter);
            if (rule == null) {
                BuiltInRuleSet rules = mode.getActor().getBuiltInRuleSet();
                try {
                    rules.process(item, actualParams, tunnelParams, output, localContext, Loc.NONE);
                } catch (XPathException e) {
                    dynamicError(e);
                    return;
                }
            } else {
                TemplateRule template = (TemplateRule) rule.getAction();
                template.initialize();
                localContext.openStackFrame(template.getStackFrameMap());
                try {
                    template.apply(output, localContext);
                } catch (XPathException e) {
                    dynamicError(e);
                    return;
                }
            }
            if (tracing) {
                TraceListener listener = getContext().getController().getTraceListener();
                listener.endCurrentItem(item);
            }
        }
    }

    /**
     * Only the tracing end event happens here.
     */
    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (tracing) {
            TraceListener listener = getContext().getController().getTraceListener();
            // The end event reports the node that was started, the context item of localContext.
            listener.endCurrentItem(localContext.getContextItem());
        }
    }


    @Override
    public void close() throws XPathException {
        super.close();
    }


    /**
     * Matches child-kind nodes whose parent matches the anchor pattern, that is, the children of
     * the node a watch is anchored to; the child-processing triggers use it.
     */
    private static AncestorQualifiedPattern CHILD_NODE_SELECTION =
            new AncestorQualifiedPattern(
                    new NodeTestPattern(MultipleNodeKindTest.CHILD_NODE), AnchorPattern.getInstance(), AxisInfo.PARENT);


}
