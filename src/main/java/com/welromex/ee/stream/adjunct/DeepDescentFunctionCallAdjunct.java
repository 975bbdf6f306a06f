/*
 * Gives streaming support to a call of a user function whose first argument is transmitted into a
 * streamable inversion of the function body. The streamability check accepts a striding or
 * grounded first argument and grounded, motionless further arguments. For a striding first
 * argument it also requires a crawling, non-free-ranging body. At run time the action evaluates
 * all arguments once in open and puts them into a fresh stack frame. Each selected node or
 * appended item is then stored in local variable 0 and passed to an inner watch, which is built
 * lazily from the function's inversion and closed when the action closes.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

public class DeepDescentFunctionCallAdjunct extends TransmissionAdjunct {

    /**
     * Compute the streamability of the expression
     *
     * @param contextInfo static information about the context item
     * @param reasons A list to which reasons for non-streamability are to be added. May be null, indicating
     *                that this information is not required.
     * @return a PostureAndSweep object indicating the subtype of streamability required (grounded, striding, etc)
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // Callers may pass null, so a local list keeps the later reasons.add calls valid; reasons
        // added to it are discarded.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        Operand[] operanda = exp.getOperanda().copy();
        // The first operand is marked as transmission, and each later operand's usage follows the
        // primary type declared for that parameter of the target function.
        operanda[0].setUsage(OperandUsage.TRANSMISSION);
        for (int i = 1; i < operanda.length; i++) {
            operanda[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }

        PostureAndSweep firstArgPS = Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        Posture firstArgPosture = firstArgPS.getPosture();
        // Any other first-argument posture, for example crawling or roaming, makes the whole call
        // roaming and free-ranging.
        if (firstArgPosture != Posture.STRIDING && firstArgPosture != Posture.GROUNDED) {
            reasons.add("Posture of first argument to a deep-descent function must be striding or grounded");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // Each further argument is checked in order, and the first one that is not both grounded
        // and motionless ends the check.
        for (int argIndex = 1; argIndex < exp.getArity(); argIndex++) {
            Expression arg = exp.getArg(argIndex);
            PostureAndSweep argPS = Streamability.getStreamability(arg, contextInfo, reasons);
            if (argPS.getPosture() != Posture.GROUNDED || argPS.getSweep() != Sweep.MOTIONLESS) {
                reasons.add("Posture of the second and subsequent arguments to a deep-descent function must (for now) be grounded and motionless");
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }

        // A grounded first argument keeps its own sweep, and the function body is not examined at
        // all.
        if (firstArgPosture == Posture.GROUNDED) {
            return new PostureAndSweep(Posture.GROUNDED, firstArgPS.getSweep());
        }

        // Only a striding first argument reaches here, so the body's posture and sweep now decide
        // the result.
        PostureAndSweep bodyPS = Streamability.getStreamability(target.getBody(), contextInfo, reasons);
        if (bodyPS.getPosture() != Posture.CRAWLING) {
            reasons.add("The body of the deep-descent function must have crawling posture");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (bodyPS.getSweep() == Sweep.FREE_RANGING) {
            reasons.add("The body of the deep-descent function must have motionless or consuming sweep");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // The call is consuming if both the declared and the supplied type of the first argument admit parent nodes

        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        ItemType declared = target.getArgumentType(0).getPrimaryType();
        boolean declaredTypeAllowsParentNodes =
                th.relationship(declared, NodeKindTest.DOCUMENT) != Affinity.DISJOINT ||
                        th.relationship(declared, NodeKindTest.ELEMENT) != Affinity.DISJOINT;
        ItemType supplied = exp.getArg(0).getItemType();
        boolean suppliedTypeAllowsParentNodes =
                th.relationship(supplied, NodeKindTest.DOCUMENT) != Affinity.DISJOINT ||
                        th.relationship(supplied, NodeKindTest.ELEMENT) != Affinity.DISJOINT;
        // If either type is disjoint from both document and element nodes, say a declared
        // parameter type of attribute(), the first argument's posture and sweep are returned
        // unchanged.
        if (declaredTypeAllowsParentNodes && suppliedTypeAllowsParentNodes) {
            return new PostureAndSweep(firstArgPosture, Sweep.CONSUMING);
        }
        return firstArgPS;
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        UserFunctionCall instruction = (UserFunctionCall) getExpression();
        Expression select = instruction.getArg(0);
        // A null pattern means the first argument cannot be matched while streaming, so no watch
        // maker is offered.
        Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection != null) {
            // Each use of this watch maker builds a fresh action, gives it the watch manager, and
            // wraps it in a trigger on the first argument's pattern.
            return (watchManager, out, context) -> {
                DeepDescentFunctionCallAction action = new DeepDescentFunctionCallAction(getExpression(), out, context);
                action.setWatchManager(watchManager);
                return new Trigger(selection, action, context);
            };
        }
        return null;
    }

    private static class DeepDescentFunctionCallAction extends ItemFeed {
        /**
         * Holds the target function's stack frame; slot 0 is overwritten with each node or item
         * before the inner watch sees it.
         */
        private XPathContextMajor localContext;
        private WatchManager watchManager;
        private StreamableUserFunction targetFunction;
        private Watch innerWatch;
        /**
         * Guards start() so the inner watch is created and opened once per open of this action.
         */
        private boolean started;

        DeepDescentFunctionCallAction(Expression functionCall, ItemFeed out, XPathContext context) {
            super(functionCall, out, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            UserFunctionCall exp = (UserFunctionCall) getExpression();
            Component target = exp.getTargetComponent(getContext());
            targetFunction = (StreamableUserFunction) target.getActor();
            // The inversion must exist before start() fetches it to build the inner watch.
            targetFunction.makeInversion();
            localContext = getContext().newContext();
            localContext.setCurrentComponent(target);
            // Arguments are evaluated once here against the outer context, not again for each
            // node.
            Sequence[] args = exp.evaluateArguments(getContext(), true);
            localContext.setStackFrame(targetFunction.getStackFrameMap(), args);
            // Reset so that a reopened action builds a new inner watch on first use.
            started = false;
        }

        public void setWatchManager(WatchManager watchManager) {
            this.watchManager = watchManager;
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            XPathContext context = localContext;
            // Slot 0 is set before start() because the inner watch is built from localContext.
            context.setLocalVariable(0, node);
            start();
            // The inner watch is anchored to the node just selected before it is registered.
            innerWatch.setAnchorNode(node);
            watchManager.addWatch(innerWatch, false); // may be the second time, but doesn't matter
            return null;
        }

        /**
         * The inner watch is opened with its own new Terminator rather than the one given to this
         * action's open.
         */
        private void start() throws XPathException {
            if (!started) {
                started = true;
                ComponentInversion inversion = targetFunction.getInversion();
                innerWatch = inversion.getWatch(watchManager, getResult(), localContext);
                innerWatch.open(new Terminator());
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            // Items are ignored once this feed has failed.
            if (!hasFailed()) {
                XPathContext context = localContext;
                context.setLocalVariable(0, item);
                // Items are passed to the action of the inner watch, which is assumed to be a
                // Trigger.
                start();
                ((Trigger) innerWatch).getAction().append(item);
            }
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            // Only the registration is removed; the same watch is kept and added again for the
            // next selected node.
            watchManager.removeWatch(innerWatch);
        }

        @Override
        public void close() throws XPathException {
            // Calling start() here makes sure the inner watch exists even if no node or item ever
            // arrived, so it is still opened and closed.
            start();
            innerWatch.close();
            super.close();
        }

    }

    /**
     * Builds the same action as the watch maker does, but without wrapping it in a trigger.
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        DeepDescentFunctionCallAction action = new DeepDescentFunctionCallAction(getExpression(), out, context);
        action.setWatchManager(watchManager);
        return action;
    }


}
