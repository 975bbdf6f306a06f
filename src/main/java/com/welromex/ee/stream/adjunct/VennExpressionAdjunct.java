package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.ExceptPattern;
import net.sf.saxon.pattern.IntersectPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.UnionPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.PrependSequenceIterator;

/**
 * Handles union, intersect and except in streaming. Either the whole expression becomes a pattern,
 * or one operand is streamed and the other is evaluated directly.
 */
public class VennExpressionAdjunct extends TransmissionAdjunct {

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        VennExpression exp = (VennExpression) getExpression();
        Expression lhsExpr = exp.getLhsExpression();
        Expression rhsExpr = exp.getRhsExpression();
        int operator = exp.getOperator();
        // If either side cannot be made into a pattern, the whole expression has no pattern, and
        // the caller falls back to a feed.
        Pattern lhsPattern = makeStreamingPattern(lhsExpr, config);
        if (lhsPattern == null) {
            return null;
        }
        Pattern rhsPattern = makeStreamingPattern(rhsExpr, config);
        if (rhsPattern == null) {
            return null;
        }
        if (operator == Token.UNION) {
            return new UnionPattern(lhsPattern, rhsPattern);
        } else if (operator == Token.EXCEPT) {
            return new ExceptPattern(lhsPattern, rhsPattern);
        } else {
            // Any operator other than union or except is treated as intersect.
            return new IntersectPattern(lhsPattern, rhsPattern);
        }
    }

    /**
     * Returns null to refuse pattern conversion for grounded operands whose posture is already
     * known.
     */
    private static Pattern makeStreamingPattern(Expression e, Configuration config) {
        if (Streamability.getPostureAndSweepIfKnown(e) != null && Streamability.getPosture(e) == Posture.GROUNDED) {
            // Special case - pattern conversion will work but it's not efficient. We would end up calculating
            // the contents of the grounded operand twice over: once to materialize it, and once to create the index
            // from which the pattern is matched. It's better to keep it as an undivided whole in this case.
            return null;
        } else {
            return Streamability.toStreamingPattern(e, config);
        }
    }

    /**
     * Preprocess method, to perform streamability analysis of this particular expression in
     * its context
     *
     * @param contextInfo the streamability information relating to the context of this expression
     *                    (specifically, the focus information)
     * @param reasons     if the expression is not streamable, starts off unset, if it is determined to
     *                    be not streamable, a reason may be returned in this parameter
     * @return the posture and sweep of this expression
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        VennExpression exp = (VennExpression) getExpression();
        PostureAndSweep lhsStreamability = Streamability.getStreamability(exp.getLhsExpression(), contextInfo, reasons);
        PostureAndSweep rhsStreamability = Streamability.getStreamability(exp.getRhsExpression(), contextInfo, reasons);
        // A free-ranging operand on either side makes the whole expression free-ranging, with no
        // further checks.
        if (lhsStreamability.getSweep() != Sweep.FREE_RANGING && rhsStreamability.getSweep() != Sweep.FREE_RANGING) {
            // A grounded and motionless operand adds no streaming constraint, so the other side's
            // result is returned unchanged.
            if (lhsStreamability.equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                return rhsStreamability;
            } else if (rhsStreamability.equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                return lhsStreamability;
            } else if (lhsStreamability.equals(PostureAndSweep.CLIMBING_AND_MOTIONLESS) &&
                    rhsStreamability.equals(PostureAndSweep.CLIMBING_AND_MOTIONLESS)) {
                return lhsStreamability;
            }
            Posture lhsPosture = lhsStreamability.getPosture();
            Posture rhsPosture = rhsStreamability.getPosture();
            if ((lhsPosture == Posture.STRIDING || lhsPosture == Posture.CRAWLING) &&
                    (rhsPosture == Posture.STRIDING || rhsPosture == Posture.CRAWLING)) {
                // Two striding or crawling operands may yield overlapping or interleaved nodes, so
                // the result is crawling with the wider of the two sweeps.
                return new PostureAndSweep(Posture.CRAWLING,
                        Sweep.wider(lhsStreamability.getSweep(), rhsStreamability.getSweep()));
            } else {
                if (reasons != null) {
                    reasons.add("Operands of " + Token.tokens[exp.getOperator()] + " expression on line " +
                            exp.getLocation().getLineNumber() + " have mixed posture");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        } else {
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
    }

    /**
     * Make an ItemFeed to handle the operation of this construct
     *
     * @param watchManager The watch manager to which the expression will be attached
     * @param out          the ItemFeed for passing the results of the Venn operation on to
     * @return the consuming ItemFeed inserted into the pipeline
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        final VennExpression exp = (VennExpression) getExpression();
        Sweep lhsSweep = Streamability.getSweep(exp.getLhsExpression());
        Sweep rhsSweep = Streamability.getSweep(exp.getRhsExpression());
        boolean lhsConsuming = lhsSweep == Sweep.CONSUMING;
        int operator = exp.getOperator();
        // For union, the consuming operand supplies the streamed items, and the other operand is
        // merged in by UnionFeed.
        if (operator == Token.UNION) {
            // the feed is given the non-consuming operand
            if (lhsConsuming) {
                return new UnionFeed(exp, exp.getRhsExpression(), out, context);
            } else {
                return new UnionFeed(exp, exp.getLhsExpression(), out, context);
            }
        } else if (operator == Token.INTERSECT) {
            // only the streaming input is processed; no exhaustion of other operand possible
            return new FilteringFeed(out, context, new FilteringFeed.OpaqueFilter());
        } else if (operator == Token.EXCEPT) {
            if (lhsConsuming) {
                return new FilteringFeed(out, context, new FilteringFeed.TransparentFilter());
            } else {
                // Here the left operand is the non-streamed one. It is emitted at open, while the
                // opaque filter handles the streamed right side.
                return new FilteringFeed(out, context, new FilteringFeed.OpaqueFilter()) {
                    /**
                     * Process the event that signals the start of the stream
                     *
                     * @param terminator
                     */
                    @Override
                    public void open(Terminator terminator) throws XPathException {
                        super.open(terminator);
                        // We must exhaust the non-streaming input now
                        processItems(exp.getLhsExpression().iterate(getContext()), getNextOutputter());
                    }
                };
            }
        } else {
            // VennExpression operators are limited to union, intersect and except, so any other
            // value is unexpected.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * This class handles selected elements and requires that operands of the union are processed
     * in document order
     */
    private static class UnionFeed extends ItemFeed {

        Expression nonConsumingOperand;
        SequenceIterator nonConsumingIterator;
        boolean atStart = true;
        boolean emitNonConsumingOperandAtEnd = true;

        /**
         * Constructor: instantiate an ItemFeed
         *
         * @param exp    the expression to be evaluated
         * @param result the ItemFeed to receive the results
         */
        public UnionFeed(Expression exp, Expression nonConsumingOperand, ItemFeed result, XPathContext context) {
            super(exp, result, context);
            this.nonConsumingOperand = nonConsumingOperand;
        }

        /**
         * Process the event that signals the start of the stream:
         * start evaluating the non-consuming operand
         *
         * @param terminator
         */
        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            nonConsumingIterator = nonConsumingOperand.iterate(getContext());
        }

        /**
         * Process the event that signals the end of the stream
         * We must process the remaining items from the non-streaming input
         */
        @Override
        public void close() throws XPathException {
            if (emitNonConsumingOperandAtEnd) {
                // Skipped when the non-consuming operand was empty, or when it was already emitted
                // ahead of the first streamed item.
                processItems(nonConsumingIterator, getNextOutputter());
            }
            getNextOutputter().close();
        }

        /**
         * Process an item
         *
         * @param item a new item
         */
        @Override
        public void append(Item item) throws XPathException {
            // Only the first streamed item decides the merge. If it comes before the first
            // non-consuming node, all non-consuming nodes are emitted at close; otherwise all of
            // them are emitted now. No interleaving takes place after this point.
            if (atStart) {
                NodeInfo first = (NodeInfo) nonConsumingIterator.next();
                if (first == null) {
                    emitNonConsumingOperandAtEnd = false;
                } else {
                    if (GlobalOrderComparer.getInstance().compare(item, first) < 0) {
                        // The node already read is pushed back so it is not lost when the rest is
                        // emitted at close.
                        nonConsumingIterator = new PrependSequenceIterator(first, nonConsumingIterator);
                        emitNonConsumingOperandAtEnd = true;
                    } else {
                        getNextOutputter().append(first);
                        processItems(nonConsumingIterator, getNextOutputter());
                        emitNonConsumingOperandAtEnd = false;
                    }
                }
            }
            atStart = false;
            getNextOutputter().append(item);
        }

        /**
         * Process an event that maps to a node in the underlying document. Dispatch the event to the result
         * consumer. In some cases this happens speculatively; provision needs to be made for backtracking
         * if the triggering event needs to be rolled back. This can be achieved by buffering of some kind,
         * or by maintaining sufficient navigation state that the input positions can be revisited.
         *
         * @param node the node id of the node in question
         * @return the Receiver to which subsequent events for the subtree of this node
         *         must be sent
         */
        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Same merge decision as append, for streamed items that arrive as parent-node events.
            if (atStart) {
                NodeInfo first = (NodeInfo) nonConsumingIterator.next();
                if (first == null) {
                    emitNonConsumingOperandAtEnd = false;
                } else {
                    if (GlobalOrderComparer.getInstance().compare(node, first) < 0) {
                        nonConsumingIterator = new PrependSequenceIterator(first, nonConsumingIterator);
                        emitNonConsumingOperandAtEnd = true;
                    } else {
                        getNextOutputter().append(first);
                        processItems(nonConsumingIterator, getNextOutputter());
                        emitNonConsumingOperandAtEnd = false;
                    }
                }
            }
            atStart = false;
            return getResult().startSelectedParentNode(node, locationId);
        }

        /**
         * End the subtree of an element node previously selected this way
         */
        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResult().endSelectedParentNode(locationId);
        }

    }

}
