package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.SimpleStepExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct class for streaming transmission expressions: selected nodes are passed on
 * to an ItemFeed made by this adjunct.
 */
public abstract class TransmissionAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * Construct and return a WatchMaker, a factory object that can be used at run-time to create a Watch.
     * This method is not called until run-time. The WatchMaker will be given information about the run-time
     * context, and its makeWatch() method will be called to create the Watch, which is then registered with
     * a Watch Manager. The null value may be returned to indicate that no Watch should be registered.
     *
     * @param forGrouping true if the watch to be created is for containing an aggregate expression used for grouping
     * @return a WatchMaker if this expression is required to create its own Watch. Return null if no Watch is to be
     *         created for this expression.
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // A watch is created only for incremental posture. For any other posture no watch is
        // registered, and the expression must be evaluated in some other way.
        Posture posture = Streamability.getPosture(getExpression());
        if (posture.isIncremental()) {
            return new WatchMaker() {
                @Override
                public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                    return makeTransmissionFlow(watchManager, getExpression(), out, context);
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Make an ItemFeed that passively handles selected events (that is, it receives selected events from a watch);
     * the new ItemFeed is added into the pipeline ahead of (i.e. upstream of) the supplied ItemFeed
     *
     * @param watchManager the Watch Manager. This is used in the case of a nested transmission expression
     * @param exp          the expression to be evaluated - the child expression of the expression that is triggered
     * @param out          the ItemFeed for receiving the results of the operation
     * @param context      the dynamic context of evaluation
     * @return the Trigger that passes the selected items to the new ItemFeed
     */
    public Trigger makeTransmissionFlow(WatchManager watchManager, Expression exp, ItemFeed out, XPathContext context) throws XPathException {
        // Picks the operand that selects the streamed nodes. A consuming operand with the same
        // focus is preferred; the first such operand in operand order wins.
        Expression select = null;
        for (Operand o : exp.operands()) {
            if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING && o.hasSameFocus()) {
                select = o.getChildExpression();
                break;
            }
        }
        if (select == null) {
            // Second choice: a same-focus operand whose usage is transmission.
            for (Operand o : exp.operands()) {
                if (o.hasSameFocus() && o.getUsage() == OperandUsage.TRANSMISSION) {
                    select = o.getChildExpression();
                    break;
                }
            }
        }
        Pattern selection = null;
        if (select == null && exp instanceof SimpleStepExpression) {
            // a step applied to a function parameter: match the node test relative to the anchor node
            SimpleStepExpression sse = (SimpleStepExpression) exp;
            Expression lhs = sse.getLhsExpression();
            // Only the child and descendant axes get a pattern here. Any other axis leaves both
            // select and selection null, and the error below is thrown.
            if (lhs instanceof LocalVariableReference && ((LocalVariableReference) lhs).getBinding() instanceof UserFunctionParameter) {
                AxisExpression ae = (AxisExpression) sse.getRhsExpression();
                int axis = ae.getAxis();
                if (axis == AxisInfo.CHILD) {
                    // Turns child::T into "T whose parent is the anchor node".
                    selection = new AncestorQualifiedPattern(
                            new NodeTestPattern(ae.getNodeTest()), AnchorPattern.getInstance(), AxisInfo.PARENT);
                } else if (axis == AxisInfo.DESCENDANT) {
                    // Turns descendant::T into "T with the anchor node as an ancestor".
                    selection = new AncestorQualifiedPattern(
                            new NodeTestPattern(ae.getNodeTest()), AnchorPattern.getInstance(), AxisInfo.ANCESTOR);
                }
            }
        }
        if (select == null && selection == null) {
            throw new XPathException("No transmission watch for " + exp.toShortString(), "SXST0067", exp.getLocation());
        }
        // The conversion may return null. In that case the else branch below looks for a nested
        // adjunct instead.
        if (select != null && selection == null) {
            // transform the select expression to a pattern
            selection = Streamability.toStreamingPattern(select, context.getConfiguration());
        }

        // The feed is created before the trigger so that it sits upstream of out, as the receiver
        // of the selected nodes.
        ItemFeed fw = makeItemFeed(watchManager, out, context);

        if (selection != null) {
            // The whole select expression can be converted to a pattern: in this case we need no adjunct to process
            // the select operand, but can simply monitor a watch for this pattern. The supplied filter can be
            // used from now on as the receiver of the selected nodes.
            return new Trigger(selection, fw, context);
        } else {
            // The select operand is not itself a streamable pattern. It needs an adjunct to process it.
            StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), select);
            if (sa instanceof TransmissionAdjunct) {
                // Recurses on the select operand, with this feed as its output, so nested
                // transmission expressions build a chain of feeds.
                return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, fw, context);
            } else {
                throw new XPathException("No transmission filter available for " + select.toShortString(), "SXST0067", exp.getLocation());
            }
        }
    }

}
