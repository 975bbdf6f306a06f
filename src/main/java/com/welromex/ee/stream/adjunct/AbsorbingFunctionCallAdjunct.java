/*
 * Decides whether a call to a user function whose first argument is absorbed can be streamed, and
 * builds the runtime objects that stream it. computeStreamability rejects a crawling first
 * argument and otherwise applies the general rules with that argument marked as absorption.
 * getWatchMaker and makeItemFeed both create an AbsorbingFunctionCallAction, once fired by a
 * pattern made from the first argument and once as a plain feed. The action binds each streamed
 * node or item to the function's first local variable. It drives the target function's inversion
 * through an inner watch that it creates lazily, once per open.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.StreamingPatternMaker;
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
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * Allow streaming when calling a function that has a streaming absorbing argument.
 */
public class AbsorbingFunctionCallAdjunct extends TransmissionAdjunct {

    public AbsorbingFunctionCallAdjunct() {
    }

    /**
     * The first argument's own posture is computed before any usage is changed. If that posture is
     * crawling, a reason is recorded and the call is roaming and free-ranging. Otherwise the
     * general rules run over the copied operands, with the first one marked as absorption. When
     * reasons is null, a local list is used, so the reasons are collected but discarded.
     */
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        Operand[] operandCopy = exp.getOperanda().copy();
        // the first argument is transmitted; the usage of the others follows their declared types
        operandCopy[0].setUsage(OperandUsage.TRANSMISSION);
        for (int i = 1; i < operandCopy.length; i++) {
            operandCopy[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }
        PostureAndSweep first =
                Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        // A crawling posture (for example a descendant selection) can deliver nodes nested inside
        // one another, and this check rejects that for the absorbed argument.
        if (first.getPosture() == Posture.CRAWLING) {
            reasons.add("The first argument to a function with streamability=absorbing must not have crawling posture");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        operandCopy[0].setUsage(OperandUsage.ABSORPTION);
        return Streamability.generalStreamabilityRules(exp, java.util.Arrays.asList(operandCopy), contextInfo,
                reasons);
    }

    /**
     * Returns null when the first argument cannot be turned into a streaming pattern. Otherwise
     * each watch made by the returned maker gets its own action, so no state is shared between
     * triggers.
     */
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        final UserFunctionCall instruction = (UserFunctionCall) getExpression();
        final Expression select = instruction.getArg(0);
        Pattern selection = StreamingPatternMaker.makeStreamingPattern(
                select, getConfiguration(), null);
        if (selection != null) {
            return (watchManager, out, context) -> {
                AbsorbingFunctionCallAction action =
                        new AbsorbingFunctionCallAction(getExpression(), out, context);
                action.setWatchManager(watchManager);
                return new Trigger(selection, action, context);
            };
        } else {
            return null;
        }

    }

    /**
     * Runs the target function's streamed body against each node or item selected by the first
     * argument. open must be called before any event, and setWatchManager before the first node,
     * item or close, because start() and close() use the watch manager.
     */
    private static class AbsorbingFunctionCallAction extends ItemFeed {

        private XPathContextMajor localContext;
        private WatchManager watchManager;
        private StreamableUserFunction targetFunction;
        private Watch innerWatch;
        private boolean started;

        public AbsorbingFunctionCallAction(Expression functionCall, ItemFeed out, XPathContext context) {
            super(functionCall, out, context);
        }

        /**
         * The target component is resolved against the runtime context, and its actor is cast to a
         * StreamableUserFunction whose inversion is prepared here. A new major context gets a
         * stack frame built from the evaluated arguments. Clearing started means the inner watch
         * is rebuilt on first use after each open.
         */
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            UserFunctionCall exp = (UserFunctionCall) getExpression();
            Component target = exp.getTargetComponent(getContext());
            targetFunction = (StreamableUserFunction) target.getActor();
            targetFunction.makeInversion();
            localContext = getContext().newContext();
            localContext.setCurrentComponent(target);
            Sequence[] args = exp.evaluateArguments(getContext(), true);
            localContext.setStackFrame(targetFunction.getStackFrameMap(), args);
            started = false;
        }

        public void setWatchManager(WatchManager watchManager) {
            this.watchManager = watchManager;
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Local variable slot 0 holds the first parameter, so the streamed node replaces
            // whatever value the argument evaluation put there.
            localContext.setLocalVariable(0, node);
            // Only the first node registers the inner watch with the watch manager, so it is added
            // once; later nodes only move its anchor.
            boolean first = !started;
            start();
            innerWatch.setAnchorNode(node);
            if (first) {
                watchManager.addWatch(innerWatch, false);
            }
            return null;
        }

        /**
         * Idempotent: only the first call after open obtains the inner watch from the inversion,
         * writing to this feed's result, and opens it.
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
            if (!hasFailed()) {
                localContext.setLocalVariable(0, item);
                start();
                ((Trigger) innerWatch).getAction().append(item);
            }
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {

        }

        /**
         * Calling start() first ensures an inner watch exists even when no node or item arrived,
         * so the function body still runs and is closed. It is then removed from the watch
         * manager.
         */
        public void close() throws XPathException {
            start();
            innerWatch.close();
            watchManager.removeWatch(innerWatch);
        }

    }

    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        AbsorbingFunctionCallAction feed = new AbsorbingFunctionCallAction(getExpression(), out, context);
        feed.setWatchManager(watchManager);
        return feed;
    }

}
