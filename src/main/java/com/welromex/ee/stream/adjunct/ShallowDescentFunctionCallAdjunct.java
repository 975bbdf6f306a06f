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
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * Adjunct for an instruction that streams the evaluation of a function call, where the streamability of the
 * first argument is striding, and the streamability of all other arguments is grounded. In this case, arguments
 * other than the first are evaluated in ordinary grounded mode.
 */
public class ShallowDescentFunctionCallAdjunct extends TransmissionAdjunct {

    /**
     * Determine the streamability of this construct.
     * @param contextInfo provides information about the context item, if known
     * @param reasons    If not null, this will be populated with reasons why streaming is not possible
     * @return the streamability of this construct
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A local list is supplied so that the calls below can always add reasons, even when the
        // caller does not want them.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }

        UserFunctionCall exp = (UserFunctionCall)getExpression();
        UserFunction target = exp.getFunction();
        PostureAndSweep firstStreamability = Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        Posture firstPosture = firstStreamability.getPosture();

        // Only striding or grounded first arguments qualify; any other posture makes the whole
        // call roaming and free-ranging.
        if (!(firstPosture == Posture.STRIDING || firstPosture == Posture.GROUNDED)) {
            reasons.add("Posture of first argument to a shallow-descent function must be striding or grounded");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // Determine the streamability of the second and subsequent arguments as a group.
        // This is done by copying them into a block. Otherwise we can't distinguish between
        // inspection and consuming motions.
        PostureAndSweep restStreamability = PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        // With a single argument the rest keep the grounded and motionless default.
        if (exp.getOperanda().getNumberOfOperands() > 1) {
            RebindingMap rebindings = new RebindingMap();
            // we need to avoid mutating this fn call, but do mutate a copy
            Expression[] children = new Expression[exp.getOperanda().getNumberOfOperands()-1];
            boolean interesting = false;
            for (int i=0; i<children.length; i++) {
                Expression arg = exp.getArg(i+1);
                PostureAndSweep argStreamability = Streamability.getStreamability(arg, contextInfo, reasons);
                if (!argStreamability.equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                    interesting = true;
                }
                // Copies are taken because putting arguments into a Block would reparent them and
                // change the original call.
                children[i] = arg.copy(rebindings);
            }
            // The block is built only if some later argument is not grounded and motionless;
            // otherwise the default result already holds.
            if (interesting) {
                Block block = new Block(children);
                List<Operand> operands = new ArrayList<>(children.length);
                for (int i=0; i<children.length; i++) {
                    OperandRole original = exp.getOperanda().getOperand(i + 1).getOperandRole();
                    // Usage is derived from the declared parameter type, so the general rules see
                    // each argument as the function will use it.
                    OperandUsage usage = Operand.typeDeterminedUsage(target.getArgumentType(i + 1).getPrimaryType());
                    OperandRole role = new OperandRole(original.getProperties(), usage);
                    Operand operand = new Operand(children[i], block, role);
                    operands.add(operand);
                }
                restStreamability = Streamability.generalStreamabilityRules(block, operands, contextInfo, reasons);
            }
        }

        if (!(restStreamability.getPosture() == Posture.GROUNDED)) {
            reasons.add("Arguments after the first must be grounded");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // At most one consuming argument is allowed, since the stream can only be read once.
        if (firstStreamability.getSweep() == Sweep.CONSUMING && restStreamability.getSweep() == Sweep.CONSUMING) {
            reasons.add("More than one argument is consuming");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        } else if (firstStreamability.getSweep() == Sweep.FREE_RANGING || restStreamability.getSweep() == Sweep.FREE_RANGING) {
            reasons.add("All arguments must be streamable");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // A grounded first argument takes the wider sweep of the two groups, for example
        // motionless with consuming gives consuming.
        if (firstPosture == Posture.GROUNDED) {
            return new PostureAndSweep(
                    Posture.GROUNDED,
                    Sweep.wider(firstStreamability.getSweep(), restStreamability.getSweep()));
        } else {
            // If either the declared type or the supplied type of the first argument excludes
            // document and element nodes, the sweep of the first argument is kept; otherwise
            // the call is consuming.
            if (target.getArgumentType(0).getPrimaryType().getUType().intersection(UType.DOCUMENT.union(UType.ELEMENT)).equals(UType.VOID)) {
                return new PostureAndSweep(firstPosture, firstStreamability.getSweep());
            }
            // Even if the declared type allows element or document nodes, a static type of the
            // supplied argument that excludes them keeps the first argument's sweep.
            if (exp.getArg(0).getItemType().getUType().intersection(UType.DOCUMENT.union(UType.ELEMENT)).equals(UType.VOID)) {
                return new PostureAndSweep(firstPosture, firstStreamability.getSweep());
            }
            // Element or document nodes passed in a striding posture may be descended into by the
            // function body, so the call is consuming.
            return new PostureAndSweep(firstPosture, Sweep.CONSUMING);
        }
    }

    /**
     * Get the watch maker for use with streamed path expressions. This is for a call to a user function.
     *
     * @param forGrouping true if used for grouping purposes
     * @return a WatchMaker for the function call, or null if the first argument cannot be made into a streaming pattern
     * @throws XPathException if the watchmaker cannot be created
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        final UserFunctionCall instruction = (UserFunctionCall)getExpression();
        final Expression select = instruction.getArg(0);
        final Pattern selection =
            StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        // Returns null when the first argument cannot be turned into a streaming pattern.
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context)
                        throws XPathException {
                    ShallowDescentFunctionCallAction action = new ShallowDescentFunctionCallAction(
                            ShallowDescentFunctionCallAdjunct.this.getExpression(), out, context);
                    action.setWatchManager(watchManager);
                    return new Trigger(selection, action, context);
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Drives the inverted body of a streamable function with the nodes or items selected by the
     * first argument.
     */
    private static class ShallowDescentFunctionCallAction extends ItemFeed {

        private XPathContextMajor localContext;
        private WatchManager watchManager;
        private StreamableUserFunction targetFunction;
        private Watch innerWatch;
        private boolean started;

        /**
         * @param functionCall the function call expression
         * @param out the destination for the function return value
         * @param context the dynamic context of the function call
         */

        public ShallowDescentFunctionCallAction(Expression functionCall, ItemFeed out, XPathContext context) {
            super(functionCall, out, context);
        }



        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            UserFunctionCall exp = (UserFunctionCall) getExpression();
            Component target = exp.getTargetComponent(getContext());
            targetFunction = (StreamableUserFunction) target.getActor();
            // The inversion must exist before start() asks for it.
            targetFunction.makeInversion();
            localContext = getContext().newContext();
            localContext.setCurrentComponent(target);
            // All arguments are evaluated at open time; local variable 0 is overwritten with each
            // selected node or item later on.
            Sequence[] args = exp.evaluateArguments(getContext(), true);
            localContext.setStackFrame(targetFunction.getStackFrameMap(), args);
            started = false;
        }

        public void setWatchManager(WatchManager watchManager) {
            this.watchManager = watchManager;
        }

        /**
         * Each selected node becomes the first parameter and anchors the inner watch, which is
         * registered for this node's subtree and removed in endSelectedParentNode.
         */
        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            final XPathContext context = localContext;
            context.setLocalVariable(0, node);
            start();
            innerWatch.setAnchorNode(node);
            watchManager.addWatch(innerWatch, false);
            return null;
            }

        /**
         * The inner watch is created lazily and only once, so the same watch is reused for every
         * selected node or item.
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
            // After a failure further items are ignored.
            if (!hasFailed()) {
                final XPathContext context = localContext;
                context.setLocalVariable(0, item);
                start();
                ((Trigger)innerWatch).getAction().append(item);
            }
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            watchManager.removeWatch(innerWatch);
        }

        @Override
        public void close() throws XPathException {
            // start() is called here so the inner watch exists and is closed even when nothing was
            // selected.
            start();
            innerWatch.close();
            super.close();
        }

    }


    /**
     * Make an ItemFeed for building the streamed function call
     *
     * @param watchManager the WatchManager to track changes in the state of watches
     * @param out          the ItemFeed to which results are sent; the returned ItemFeed will be chained to this one
     * @param context      the dynamic evaluation context
     * @return an ItemFeed to act as the front end of a chain leading to out
     * @throws XPathException if the operation fails
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        ShallowDescentFunctionCallAction action = new ShallowDescentFunctionCallAction(
                getExpression(), out, context);
        action.setWatchManager(watchManager);
        return action;
    }

}
