/*
 * Decides how an axis step can be streamed. It turns the step into a match pattern when the axis
 * stays inside the subtree of the context node. It builds watches that fire on the nodes that
 * pattern matches. It also derives the posture and sweep of the step from the posture of the
 * context item and the axis. When no streamable combination exists, it records a reason.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * An adjunct for implementing streamed processing of an axis step.
 */

public class AxisExpressionAdjunct extends StreamingAdjunct {

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        AxisExpression ae = (AxisExpression)getExpression();
        int axis = ae.getAxis();
        try {
            // Only subtree axes can become a pattern. For any other axis the method returns null,
            // which is the same result as when toPattern fails with an XPathException.
            if (!AxisInfo.isSubtreeAxis[axis]) {
                return null;
            }
            // Builds the path ./axis::test, with the context item as the first step, so that the
            // pattern matches the nodes the step selects from a context node. The step is copied
            // so that the original expression is not re-parented under the new SlashExpression.
            SlashExpression s = new SlashExpression(
                    new ContextItemExpression(),
                    ae.copy(new RebindingMap()));
            return s.toPattern(config);
        } catch (XPathException e) {
            return null;
        }
    }

    /**
     * Make a WatchMaker whose watches fire on the nodes matched by the streaming pattern
     * for this axis step.
     *
     * @param forGrouping true if the selected items are to be filtered for grouping
     * @return the WatchMaker, or null if no streaming pattern can be made for the expression
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Configuration config = getConfiguration();
        List<String> failures = new ArrayList<>();
        Pattern pattern = StreamingPatternMaker.makeStreamingPattern(getExpression(), config, failures);
        if (pattern != null) {
            return (w, out, ctx)  -> {
                if (forGrouping) {
                    // For grouping, out is wrapped in a FilteringFeed whose lambda gives 1 for the
                    // item at position 1 and 2 for every later position.
                    out = new FilteringFeed(out, ctx, (item, position) -> position==1 ? 1 : 2);
                }
                return new Trigger(pattern, out, ctx);
            };
        } else {
            return null;
        }
    }

    /**
     * <p>Compute the streamability of the expression, given the known properties of the context item.</p>
     *
     *
     * @param contextInfo   Information about expected context item
     * @param reasons       If not null, this will be populated with reasons why the computed streamability
     *                      might need to be downgraded
     * @return the computed streamability
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        AxisExpression exp = (AxisExpression)getExpression();
        Posture contextPosture = contextInfo.getContextItemPosture();
        int axis = exp.getAxis();
        NodeTest test = exp.getNodeTest();
        // The result depends first on the context posture and then on the axis. A grounded context
        // stays grounded and motionless whatever the axis, and a roaming context gives roaming and
        // free-ranging; neither case records a reason.
        switch (contextPosture) {
            case GROUNDED:
                return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
            case ROAMING:
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            // From a climbing context, only the upward axes and self stay climbing, while
            // attribute and namespace give striding nodes. Any other axis, for example child, is
            // free-ranging and adds a reason.
            case CLIMBING:
                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    default:
                        addFreeRangingMessage(exp, axis, contextPosture, reasons);
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            // From a striding context, the child axis consumes and yields striding nodes. The
            // descendant axes yield crawling nodes unless isChildlessNodeKind accepts the node
            // test, in which case the results stay striding.
            case STRIDING:
                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    case AxisInfo.CHILD:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                    case AxisInfo.DESCENDANT:
                    case AxisInfo.DESCENDANT_OR_SELF:
                        if (Streamability.isChildlessNodeKind(test)) {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                        } else {
                            return new PostureAndSweep(Posture.CRAWLING, Sweep.CONSUMING);
                        }
                    default:
                        addFreeRangingMessage(exp, axis, contextPosture, reasons);
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            // In a crawling context, child and descendant axes stream only with a node test that
            // isChildlessNodeKind accepts. Otherwise the break reaches the free-ranging result
            // below, as do axes with no case here, such as following.
            case CRAWLING:
                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    case AxisInfo.CHILD:
                    case AxisInfo.DESCENDANT:
                    case AxisInfo.DESCENDANT_OR_SELF:
                        if (Streamability.isChildlessNodeKind(test)) {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                        }
                        break;
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.CRAWLING, Sweep.MOTIONLESS);
                }
                addFreeRangingMessage(exp, axis, contextPosture, reasons);
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // Reached only for a posture that none of the cases handle; it returns free-ranging
        // without adding a reason.
        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
    }

    /**
     * Adds a reason naming the axis, the context posture and the line number of the expression. A
     * null list means the caller wants no reasons, so nothing is recorded.
     */
    private static void addFreeRangingMessage(Expression exp, int axis, Posture contextPosture, List<String> reasons) {
        if (reasons != null) {
            reasons.add("Cannot use the " + AxisInfo.axisName[axis] + " axis when context posture is " +
                    contextPosture + " (line " + exp.getLocation().getLineNumber() + ')');
        }
    }
}
