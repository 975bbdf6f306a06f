package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.BufferingForEachExpressionFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.ForEachAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.functions.CurrentGroupCall;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternMaker;
import net.sf.saxon.pattern.SimplePositionalPattern;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

/**
 * A streaming adjunct for the ForEach (xsl:for-each) instruction. 
 * This comes into play only if it is doing streaming, of course. 
 */
public class ForEachAdjunct extends TransmissionAdjunct implements FeedMaker {

    private boolean isBuffering;

    /**
     * Records whether the action needs buffering; only a ForEach parent can set the flag, so any
     * other parent leaves it false and makeItemFeed takes the non-buffering path.
     */
    public void setExpression(Expression parent) {
        super.setExpression(parent);
        if (parent instanceof ForEach) {
            // buffering is needed when the action has dependency bit 8 set
            isBuffering = (((ForEach) getExpression()).getActionExpression().getDependencies() & 8) != 0;
        }
    }

    /**
     * Try and obtain a streaming pattern representing the expression
     * @param config the Saxon configuration
     * @return the pattern if the instruction is of the form A/B and if A is streamable,
     * otherwise null
     */
    public Pattern toStreamingPattern(Configuration config) {
        // Only a path A/B yields a pattern; every other expression returns null, so callers must
        // treat null as "no pattern available" rather than as an error.
        if (getExpression() instanceof SlashExpression) {
            SlashExpression exp = (SlashExpression) getExpression();
            Expression head = exp.getLeadingSteps();
            // A head rooted at the document root, or at current-group(), cannot be anchored to the
            // streamed node, so no pattern is produced.
            if (head instanceof RootExpression) {
                return null;
            }
            if (head instanceof CurrentGroupCall) {
                return null;
            }
            // A local variable head is accepted only when it is bound to a user function parameter
            // declared ABSORBING or SHALLOW_DESCENT; any other binding returns null.
            if (head instanceof LocalVariableReference) {
                // allow a function parameter whose streamability is ABSORBING or SHALLOW-DESCENT
                boolean fail = true;
                Binding binding = ((LocalVariableReference) head).getBinding();
                if (binding instanceof UserFunctionParameter) {
                    FunctionStreamability fs = ((UserFunctionParameter) binding).getFunctionStreamability();
                    if (fs == FunctionStreamability.ABSORBING || fs == FunctionStreamability.SHALLOW_DESCENT) {
                        fail = false;
                    }
                }
                if (fail) {
                    return null;
                }
            } else if (head instanceof VariableReference) {
                // disallow other kinds of variable reference
                return null;
            }
            Expression headPredicate = null;
            // The type check is unwrapped so that the pattern is built from the underlying
            // expression, and the check is kept as a predicate on the head pattern instead.
            if (head instanceof ItemChecker) {
                // the type check on the head becomes an "instance of" predicate on the head pattern
                ItemType check = ((ItemChecker) head).getRequiredType();
                head = ((ItemChecker) head).getBaseExpression();
                // A check for any node adds nothing to the pattern, so no predicate is created; a
                // document-node check gives up and returns null.
                if (check instanceof AnyNodeTest) {
                    // fine
                } else if (check instanceof DocumentNodeTest) {
                    return null;
                } else {
                    // The predicate tests the context item against the checked item type with the
                    // cardinality bits shown, and it takes the location of the slash expression so
                    // errors report the right place.
                    headPredicate = new InstanceOfExpression(
                            new ContextItemExpression(), SequenceType.makeSequenceType(check, StaticProperty.ALLOWS_ZERO_OR_MORE));
                    ExpressionTool.copyLocationInfo(exp, headPredicate);
                }
            }
            Expression tail = exp.getLastStep();
            Pattern tailPattern = Streamability.toStreamingPattern(tail, config);
            // When the tail pattern's upper part is only an anchor, the anchor is dropped so that
            // the head pattern built below can take its place as the ancestor qualifier.
            if (tailPattern instanceof AncestorQualifiedPattern) {
                if (((AncestorQualifiedPattern)tailPattern).getUpperPattern() instanceof AnchorPattern) {
                    tailPattern = ((AncestorQualifiedPattern) tailPattern).getBasePattern();
                }
            }
            // A positional tail is fixed to the parent axis; any other tail takes its axis from its own
            // step, and if that step has no usable axis the whole pattern is abandoned.
            int axis;
            try {
                if (tailPattern instanceof SimplePositionalPattern) {
                    axis = AxisInfo.PARENT;
                } else {
                    axis = PatternMaker.getAxisForPathStep(tail);
                }
            } catch (XPathException err) {
                return null;
            }
            Pattern headPattern = Streamability.toStreamingPattern(head, config);
            // Both halves must convert; if either is null there is no pattern.
            if (headPattern == null || tailPattern == null) {
                return null;
            } else {
                if (headPredicate != null) {
                    headPattern = new BasePatternWithPredicate(headPattern, headPredicate);
                }
                return new AncestorQualifiedPattern(
                        tailPattern,
                        headPattern,
                        axis);
            }
        } else {
            return null;
        }
    }


    /**
     * The inversion of the action expression, computed by getActionInversion() when the
     * action is consuming; null until then.
     */

    Inversion actionInversion = null;

    /**
     * Return the inversion of the body of the for-each or for-each-group expression.
     * The inversion is computed and cached if it's not already present.
     *
     * @param forGrouping true if the inversion is for a grouping instruction
     * @return the inversion, or null if the body is not consuming
     * @throws XPathException in the event of a failure during the creation of a push mode streaming evaluation plan.
     */
    protected Inversion getActionInversion(boolean forGrouping) throws XPathException {
        // The inversion is computed at most once and cached. A non-consuming action leaves it
        // null, so the check is repeated on every call in that case.
        if (actionInversion == null) {
            Expression action = ((ContextSwitchingExpression) getExpression()).getActionExpression();
            if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                actionInversion = Inversion.invertExpression(action, forGrouping);
            }
        }
        return actionInversion;
    }


    /**For use with an unground xsl:for-each or xsl:for-each-group, to transmit nodes.
     */
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Configuration config = getConfiguration();
        // The failure reasons collected here are discarded.
        List<String> failures = new ArrayList<String>(); // ignored - user won't see this
        // For a plain for-each, try first to treat the whole instruction as one pattern and fire a
        // trigger that sends matches straight to the output.
        if (!forGrouping) {
            Pattern pattern = StreamingPatternMaker.makeStreamingPattern(getExpression(), config, failures);
            if (pattern != null) {
                return new WatchMaker() {
                    public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                        return new Trigger(pattern, out, context);
                    }
                };
            }
        }

        Expression select = ((ContextSwitchingExpression) getExpression()).getSelectExpression();


        // A grounded select gets no watch maker here, so callers must handle a null result.
        if (Streamability.getPosture(select) == Posture.GROUNDED) {
            return null; // No way to handle this at present
        }
        // Either crawling or roaming
        final Inversion actionInversion = getActionInversion(false);
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, config, null);
        final StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(config, select);

        // If the select alone converts to a pattern, each match drives a ForEachAction that runs
        // the (possibly inverted) body.
        if (selection != null) {
            // Special case of a streamable match pattern
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                    ForEachAction actor = new ForEachAction(watchManager,
                            ForEachAdjunct.this.getExpression(), out, context);
                    if (actionInversion != null) {
                        actor.setInversion(actionInversion);
                    }
                    return new Trigger(selection, actor, context);
                }
            };

        } else {
            // With no pattern available, the select's own adjunct must be able to build a
            // transmission flow into the actor; otherwise that adjunct's watch maker is used in
            // place of the for-each's.
            if (sa instanceof TransmissionAdjunct) {
               // Only works for a TransmissionAdjunct, else we won't have a watchmaker
                return new WatchMaker() {
                    public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                        ForEachAction actor = new ForEachAction(watchManager,
                                ForEachAdjunct.this.getExpression(), out, context);
                        if (actionInversion != null) {
                            actor.setInversion(actionInversion);
                        }
                        return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, actor, context);
                    }
                };

            } else {
                 return sa.getWatchMaker(forGrouping);
            }
        }

    }

    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {

            // A buffering feed is used when the dependency flag from setExpression is set;
            // otherwise the body is run item by item through a ForEachAction.
            if (isBuffering) {
                return new BufferingForEachExpressionFeed((ForEach) getExpression(), out, context);

            } else {
                final Inversion actionInversion = getActionInversion(false);
                ForEachAction actor =  new ForEachAction(watchManager,
                        getExpression(), out, context);
                if (getActionInversion(false) != null) {
                    actor.setInversion(actionInversion);
                }
                return actor;
            }

    }

    /**
     * Compute the posture and sweep of the expression.
     */
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        return getStreamability((ContextSwitchingExpression)getExpression(), contextInfo, reasons);
    }

    public static PostureAndSweep getStreamability(ContextSwitchingExpression expression,
                                               ContextItemStaticInfoEE contextInfo,
                                               List<String> reasons) {
        Expression select = expression.getSelectExpression();
        Expression action = expression.getActionExpression();

        PostureAndSweep selectPS = Streamability.getStreamability(select, contextInfo, reasons);

        // For a grounded select the body is judged against the outer focus under the general
        // rules, not against the selected items.
        if (selectPS.getPosture() == Posture.GROUNDED) {
            return Streamability.generalStreamabilityRules(
                    (Expression) expression, ((Expression) expression).operands(), contextInfo, reasons);
            // this looks at streamability of the body of the for-each relative to the
            // outer context item/context position
        } else if (select instanceof SortExpression) {
            if (reasons != null) {
                reasons.add("Sorting is not possible during streamed evaluation");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        } else if (expression instanceof ForEach && ((ForEach) expression).getSeparatorExpression() != null) {
            if (reasons != null) {
                reasons.add("Streaming is not supported for xsl:for-each/@separator");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        } else {

            // The body is assessed with the selected items as its context item, using the select's
            // posture and the caller's strictness setting.
            ContextItemStaticInfoEE info =
                    new ContextItemStaticInfoEE(select.getItemType(), false, selectPS.getPosture());
            info.setContextSettingExpression(select);
            info.setStrictStreamabilityRules(contextInfo.isStrictStreamabilityRules());

            PostureAndSweep actionPS =
                    Streamability.getStreamability(action, info, reasons);

            // A crawling select can deliver nested nodes, and a consuming body cannot then read
            // each one in a single pass. Slash expressions are exempt here because the pattern
            // test below handles them.
            if (!(expression instanceof SlashExpression) && selectPS.getPosture() == Posture.CRAWLING && actionPS.getSweep() == Sweep.CONSUMING) {
                // rule 7(b)
                if (reasons != null) {
                    reasons.add("Expression " + ((Expression) expression).toShortString() + " is not streamable because the select expression is crawling and the body is consuming");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }

            // A free-ranging combined sweep forces roaming posture; otherwise the result takes the
            // body's posture.
            Sweep s = Sweep.wider(selectPS.getSweep(), actionPS.getSweep());
            PostureAndSweep provisional = new PostureAndSweep(
                    s == Sweep.FREE_RANGING ? Posture.ROAMING : actionPS.getPosture(),
                    s
            );

            // A roaming path that still converts to a streaming pattern is treated as crawling and
            // consuming.
            if (provisional.getPosture() == Posture.ROAMING && expression instanceof SlashExpression) {
                // Test for streamable nodes
                SlashExpression exp = (SlashExpression)expression;
                Pattern streamingPattern = Streamability.toStreamingPattern(exp, exp.getConfiguration());
                if (streamingPattern != null) {
                    return new PostureAndSweep(Posture.CRAWLING, Sweep.CONSUMING);
                }
            }
            return provisional;
        }
    }
}
