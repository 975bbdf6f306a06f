/*
 * Supports streaming of xsl:apply-templates. computeStreamability lets a grounded select go
 * straight to the general rules. Otherwise it rejects sorting, a non-streamable named mode, and
 * climbing or crawling selections before applying the general rules. At run time, the watch maker
 * triggers an ApplyTemplatesAction from a pattern made from the select expression. When no pattern
 * can be made, it uses the select's transmission flow instead. makeItemFeed sends a non-consuming
 * select to the feed of the first consuming operand.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ApplyTemplatesFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.ApplyTemplatesAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;

/**
 * This adjunct supports streaming for the xsl:apply-templates instruction.
 */
public class ApplyTemplatesAdjunct extends StreamingAdjunct implements FeedMaker {

    @Override
    public void setExpression(Expression expression) {
        super.setExpression(expression);
    }

    /**
     * The checks run in a fixed order, and the first failure adds one reason and returns roaming
     * and free-ranging. For example, select="descendant::x" passes the sort and mode checks and is
     * then rejected as crawling. The mode check is skipped when the instruction uses the current
     * mode. A null reasons list is replaced by a local one.
     */
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        ApplyTemplates exp = (ApplyTemplates) getExpression();
        PostureAndSweep selectPS =
                    Streamability.getStreamability(exp.getSelectExpression(), contextInfo, reasons);
        if (selectPS.getPosture() == Posture.GROUNDED) {
            // if there is no streamed input, the construct is not contributing to streamability analysis
            return Streamability.generalStreamabilityRules(exp, exp.operands(), contextInfo, reasons);
        }
        if (exp.getSelectExpression() instanceof SortExpression) {
            reasons.add("Cannot use sorting in a streamable template");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        final Mode mode = exp.getMode();
        if (!exp.usesCurrentMode() && mode != null && !mode.isDeclaredStreamable()) {
            StructuredQName modeName = mode.getModeName();
            // A mode without a name is reported as "(unnamed)".
            String name = (modeName == null ? "(unnamed)" : modeName.getDisplayName());
            reasons.add("Cannot use non-streamable mode " + name + " in a streamable template");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (selectPS.getPosture() == Posture.CLIMBING) {
            reasons.add("In a streaming apply-templates instruction, the select expression must not have climbing posture (for example, it cannot select ancestors)");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (selectPS.getPosture() == Posture.CRAWLING) {
            reasons.add("In a streaming apply-templates instruction, the select expression must not have crawling posture (for example, it cannot select descendants)");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        return Streamability.generalStreamabilityRules(exp, exp.operands(), contextInfo, reasons);
    }

    /**
     * Returns null for a grounded select. It also returns null when no streaming pattern exists
     * and the select's adjunct is not a TransmissionAdjunct, since neither way of feeding the
     * action is then available.
     */
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        final ApplyTemplates instruction = (ApplyTemplates) getExpression();
        final Expression select = instruction.getSelectExpression();
        if (Streamability.getPosture(select) == Posture.GROUNDED) {
            return null;
        }
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(
                select, getConfiguration(), null);
        final StreamingAdjunct streamingAdjunct = StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), select);
        if (selection == null && !(streamingAdjunct instanceof TransmissionAdjunct)) {
            return null;
        }
        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context)
                    throws XPathException {
                // The target mode is resolved against the runtime context each time a watch is
                // made.
                Component.M actualMode = instruction.getTargetMode(context);
                ApplyTemplatesAction action = new ApplyTemplatesAction(getExpression(), out, context);
                action.setMode(actualMode);
                action.setWatchManager(watchManager);
                if (selection != null) {
                    return new Trigger(selection, action, context);
                } else {
                    // Without a pattern, the select's own transmission adjunct drives the action.
                    return ((TransmissionAdjunct) streamingAdjunct).makeTransmissionFlow(watchManager, select, action, context);
                }
            }
        };
    }

    /**
     * When the select does not consume the stream, the consuming input must be another operand,
     * such as a parameter. i tracks the operand's position, and the first consuming operand gets
     * the default feed for that position. If no operand consumes, or the select does, an
     * ApplyTemplatesFeed is used.
     */
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        if (Streamability.getSweep(((ApplyTemplates) getExpression()).getSelectExpression()) != Sweep.CONSUMING) {
            // for example, select="5"
            int i = 0;
            for (Operand o : getExpression().operands()) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    return getDefaultFeedMaker(i).makeItemFeed(watchManager, out, context);
                }
                i++;
            }
        }
        return new ApplyTemplatesFeed((ApplyTemplates) getExpression(), out, context);
    }

}
