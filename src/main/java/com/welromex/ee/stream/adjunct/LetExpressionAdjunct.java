/*
 * Provides streaming support for a let expression. When the bound sequence is consuming,
 * getWatchMaker inverts it and prepends a push action. That action's feed buffers every event and
 * item from the clause into a SequenceCollector, and on close it binds the buffered value to the
 * let variable's local slot and evaluates the action into the downstream feed. Otherwise the
 * generic StreamingAdjunct behaviour applies. computeStreamability can lower the usage of the
 * bound operand to INSPECTION before the generic analysis runs.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * An expression adjunct for a let expression
 */
public class LetExpressionAdjunct extends StreamingAdjunct {


    public LetExpressionAdjunct() {}

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // If the variable's value has to be captured, rework the transformation to capture it,
        // complete with any navigation required. This is done by transforming an expression
        // such as:
        //
        //  LET   $VAR := clause,
        //  RETURN action using $VAR
        //
        // to:
        //
        //  push-here(collecting-feed(localVariable(VAR, SimpleCollector(action))), clause)
        //
        // Note that for a streamed pop, the equivalent transformation would be:
        //
        // push-here(variable(VAR, action), clause)

        Expression select = ((LetExpression) getExpression()).getSequence();
        // Final because the feed's close method, inside the anonymous classes, runs the action
        // after the variable is bound.
        final Expression action = ((LetExpression) getExpression()).getAction();

        // Buffering is needed only when the clause consumes the stream; a non-consuming clause can
        // be handled by the generic path below.
        if (Streamability.getSweep(select) == Sweep.CONSUMING) {
            Inversion ie = Inversion.invertExpression(select, forGrouping);
            // The push action is added to route; ie itself is not used after this point.
            final Inversion route = ie.copy();
            final Inversion.PushAction letAction = new Inversion.PushAction();
            letAction.feedMaker = new FeedMaker() {
                @Override
                public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                    // A fresh feed is made for each makeItemFeed call, so each evaluation gets its
                    // own collector and writer. Both are set only in open, so open must run before
                    // any event method, or they would be null.
                    return new ItemFeed(getExpression(), out, context) {
                        private SequenceCollector collector;
                        private ComplexContentOutputter writer;


                        @Override
                        public void open(Terminator terminator) throws XPathException {
                            super.open(terminator);
                            // The collector uses the watch manager's pipeline configuration.
                            collector = new SequenceCollector(watchManager.getPipelineConfiguration());
                            writer = new ComplexContentOutputter(collector);
                        }

                        // None of these event methods call super or write to out; every event goes
                        // only into the buffer, and nothing reaches downstream until close runs
                        // the action.
                        @Override
                        public void startDocument(int properties) throws XPathException {
                            writer.startDocument(properties);
                        }

                        @Override
                        public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
                            writer.startElement(elemName, typeCode, location, properties);
                        }

                        @Override
                        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
                            writer.startElement(elemName, type, attributes, namespaces, location, properties);
                        }

                        @Override
                        public void endDocument() throws XPathException {
                            writer.endDocument();
                        }

                        @Override
                        public void namespace(String prefix, String namespaceUri, int properties) throws XPathException {
                            writer.namespace(prefix, namespaceUri, properties);
                        }

                        @Override
                        public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
                            writer.attribute(attName, typeCode, value, location, properties);
                        }

                        @Override
                        public void endElement() throws XPathException {
                            writer.endElement();
                        }

                        @Override
                        public void characters(CharSequence chars, Location location, int properties) throws XPathException {
                            writer.characters(chars, location, properties);
                        }

                        @Override
                        public void processingInstruction(String name, CharSequence data, Location location, int properties) throws XPathException {
                            writer.processingInstruction(name, data, location, properties);
                        }

                        @Override
                        public void comment(CharSequence content, Location location, int properties) throws XPathException {
                            writer.comment(content, location, properties);
                        }

                        @Override
                        public void append(Item item) throws XPathException {
                            // Whole items, such as atomic values, are buffered in the same way as
                            // events.
                            writer.append(item);
                        }

                        @Override
                        public void close() throws XPathException {
                            // The sequence is read only at close, once the clause has delivered
                            // everything; reading it earlier would bind a partial value.
                            Sequence value = collector.getSequence();
                            XPathContext context = getContext();
                            // The variable must be set before action.process, because the action
                            // reads $VAR from this slot in the same context.
                            context.setLocalVariable(
                                    ((LetExpression) getExpression()).getLocalSlotNumber(),
                                    value
                            );
                            // The action's results go to out before super.close, so they come
                            // ahead of anything the base close does.
                            action.process(out, context);
                            super.close();
                        }
                    };
                }
            };
            letAction.pushMethod = 16;
            letAction.streamingChildSequence = 0;

            // The route now starts with letAction and builds the watch for each makeWatch call
            // below.
            route.prepend(letAction);
            return new WatchMaker() {
                @Override
                public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                    // Each call asks route for a new watch bound to the given watch manager,
                    // output feed and context.
                    return route.getWatch(watchManager, out, context);
                }
            };
        } else {
            // With a motionless or other non-consuming clause, no buffering is set up here.
            return super.getWatchMaker(forGrouping);
        }
    }

    /**
     * Compute the streamability of this expression, that is, the different ways in which it can be
     * evaluated when processing a document in streaming mode. The decision as to which option is
     * actually used cannot be taken until the streaming context is known.
     *
     * @param contextInfo  information about the streaming context.
     * @param reasons A buffer to be used to contain one or more messages explaining why the expression
     *                is not streamable. May be null if no such explanations are required.
     * @return the computed streamability
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        LetExpression expr = (LetExpression)getExpression();
        // All three must hold: the clause is just the context item, the context item is not
        // grounded, and the action uses the variable only through INSPECTION operands. For
        // example, if the action passes the variable to an operand whose usage is ABSORPTION, the
        // usage stays unchanged.
        if (expr.getSequence() instanceof ContextItemExpression &&
                contextInfo.getContextItemPosture() != Posture.GROUNDED &&
                !hasNonInspectionUsage(expr, expr.getAction())) {
            // This changes the expression tree itself before super.computeStreamability runs, so
            // the generic analysis and any later pass see the sequence operand as inspection-only.
            expr.getSequenceOp().setUsage(OperandUsage.INSPECTION);
        }
        return super.computeStreamability(contextInfo, reasons);
    }

    /**
     * Walks the operand tree depth-first and stops at the first reference to this binding whose
     * immediate operand has a usage other than INSPECTION. References to other bindings are not
     * flagged, but the walk still descends into them, just as it does for every other operand.
     */
    private boolean hasNonInspectionUsage(LetExpression binding, Expression child) {
        for (Operand o : child.operands()) {
            if (o.getChildExpression() instanceof VariableReference) {
                if (((VariableReference)o.getChildExpression()).getBinding() == binding &&
                        o.getUsage() != OperandUsage.INSPECTION) {
                    return true;
                }
                if (hasNonInspectionUsage(binding, o.getChildExpression())) {
                    return true;
                }
            } else {
                if (hasNonInspectionUsage(binding, o.getChildExpression())) {
                    return true;
                }
            }
        }
        // No offending reference was found in this subtree, which includes the case of a child
        // with no operands.
        return false;
    }

}
