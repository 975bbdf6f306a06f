/*
 * Supports streaming of xsl:apply-imports, which applies template rules to the context node. The
 * streamability analysis adds a synthetic, absorbed context-node operand ahead of the
 * instruction's real operands. At run time, a trigger on the anchor node runs an
 * ApplyImportsAction in the mode that is current when the watch is made.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.ApplyImportsAction;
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
 * This adjunct supports streaming for the xsl:apply-imports instruction.
 */
public class ApplyImportsAdjunct extends StreamingAdjunct {

    public ApplyImportsAdjunct() {
    }

    /**
     * The context node is modelled as an operand: a context item expression with static type any
     * node and striding posture, used with absorption and one node. The general rules therefore
     * count it like any other consumed operand. The instruction's location is copied so that
     * reasons point at it.
     */
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        final List<Operand> list = new ArrayList<>(10);
        final ContextItemExpression contextItem = new ContextItemExpression();
        ExpressionTool.copyLocationInfo(getExpression(), contextItem);
        contextItem.setStaticInfo(new ContextItemStaticInfoEE(AnyNodeTest.getInstance(), false, Posture.STRIDING));
        list.add(new Operand(getExpression(), contextItem,
                             new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_NODE)));
        for (Operand o : getExpression().operands()) {
            list.add(o);
        }
        return Streamability.generalStreamabilityRules(getExpression(), list, contextInfo, reasons);
    }

    /**
     * Never returns null. The current mode is read from the context when the watch is created, not
     * when the analysis runs.
     */
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context)
                    throws XPathException {
                Component.M actualMode = context.getCurrentMode();
                ApplyImportsAction actor = new ApplyImportsAction(getExpression(), out, context);
                actor.setMode(actualMode);
                actor.setWatchManager(watchManager);
                return new Trigger(AnchorPattern.getInstance(), actor, context);
            }
        };
    }

}
