/*
 * Provides streaming analysis and execution for the next-match instruction. Streamability is
 * judged as if the instruction had an extra operand that absorbs the context node. At run time, a
 * watch on the anchor pattern drives a NextMatchAction bound to the mode that is current when the
 * watch is made.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.NextMatchAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Streamer for the next-match instruction
 */
public class NextMatchAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {

        // The synthetic context-item operand, a striding node used with absorption, stands for the
        // instruction reading the whole context node. The instruction's real operands follow it,
        // and the general rules combine them all into one posture and sweep.
        ArrayList<Operand> list = new ArrayList<Operand>(10);
        ContextItemExpression cie = new ContextItemExpression();
        ExpressionTool.copyLocationInfo(getExpression(), cie);
        cie.setStaticInfo(new ContextItemStaticInfoEE(AnyNodeTest.getInstance(), false, Posture.STRIDING));
        list.add(new Operand(getExpression(), cie, new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_NODE)));
        for (Operand o : getExpression().operands()) {
            list.add(o);
        }
        return Streamability.generalStreamabilityRules(
                getExpression(),
                list,
                contextInfo,
                reasons);
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {

        return new WatchMaker() {

            public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                // The mode is taken from the context at the time the watch is created, not when it
                // fires, and it is handed to the action together with the watch manager.
                Component.M actualMode = context.getCurrentMode();
                NextMatchAction actor = new NextMatchAction(getExpression(), out, context);
                actor.setMode(actualMode);
                actor.setWatchManager(watchManager);
                return new Trigger(AnchorPattern.getInstance(), actor, context);


            }
        };
    }

}
