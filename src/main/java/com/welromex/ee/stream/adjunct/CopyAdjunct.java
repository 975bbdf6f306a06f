package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;

/**
 * An adjunct implementing support for xsl:copy in streaming mode
 */
public class CopyAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * Create an action for a single watch to write the matching node to a receiver.
     *
     * @param watchManager the watch manager
     * @param out          receives the result of the operation.
     * @param context      dynamic XPath context; but not one that includes item focus info for this expression
     *                     itself.
     * @return ItemFeed the ItemFeed to receive events
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        // Streaming adjunct for xsl:copy; the feed starts the copied node in processLeft and ends
        // it in processRight.
        return new CopyFeed((Copy) getExpression(), out, context);
    }

    /**
     * Static inner class implementing the logic for xsl:copy in streaming mode
     */

    private static class CopyFeed extends ComplexNodeEventFeed {

        public CopyFeed(Copy expression, ItemFeed result, XPathContext context) {
            super(expression, result, context);
        }

        XPathContext context;
        /**
         * Set in processLeft and read in processRight, so an end event is emitted only for an
         * element or document that was started.
         */
        int nodeKind;

        /**
         * Process the left-hand operation (which will start the node)
         * @param context XPath dynamic context
         * @throws XPathException if a dynamic error occurs
         */
        @Override
        protected void processLeft(XPathContext context) throws XPathException {

            Item item = context.getContextItem();
            Copy expression = (Copy) getExpression();
            // A context item that is not a FleetingParentNode leaves nodeKind unchanged and
            // produces no output here.
            if (item instanceof FleetingParentNode) {
                FleetingParentNode node = (FleetingParentNode) item;
                nodeKind = node.getNodeKind();
                switch (nodeKind) {
                    case Type.ELEMENT: {
                        NodeName elemName = NameOfNode.makeName(node);
                        // Validation.PRESERVE gives the element type AnyType; every other
                        // code gives Untyped.
                        SchemaType typeCode =
                                expression.getValidationAction() == Validation.PRESERVE ?
                                        AnyType.getInstance() : Untyped.getInstance();

                        // Properties flag 128 is set only when namespaces are not bequeathed to
                        // children.
                        int properties = expression.isBequeathNamespacesToChildren() ? 0 : 128;
                        // When types are not preserved, output goes through an element validator.
                        // next is wrapped before startElement so that the validator sees the whole
                        // element.
                        if (!expression.isPreservingTypes()) {
                            Controller controller = context.getController();
                            assert controller != null;
                            ParseOptions options = new ParseOptions(expression.getValidationOptions());
                            options.setTopLevelElement(elemName.getStructuredQName());

                            try {
                                Receiver val = context.getConfiguration().getElementValidator(next, options, expression.getLocation());
                                next = new ComplexContentOutputter(val);
                            } catch (ValidationException e) {
                                dynamicError(e);
                            }
                        }
                        // The base URI is set only when the receiver does not already have a
                        // system ID.
                        if (next.getSystemId() == null) {
                            next.setSystemId(expression.getNewBaseURI(context, node));
                        }

                        next.startElement(elemName, typeCode, expression.getLocation(), properties);
                        expression.outputNamespaceNodes(next, elemName, node);
                        break;
                    }
                    case Type.DOCUMENT: {
                        if (!expression.isPreservingTypes()) {
                            Controller controller = context.getController();
                            Configuration config = controller.getConfiguration();
                            ParseOptions options = new ParseOptions(expression.getValidationOptions());
                            // Document validation is done with no whitespace stripping of
                            // elements.
                            options.setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
                            Receiver val = config.getDocumentValidator(next,
                                    node.getBaseURI(), options, expression.getLocation());
                            next = new ComplexContentOutputter(val);
                        }
                        next.startDocument(ReceiverOption.NONE);
                        break;
                    }
                    // Other node kinds have no content to stream, so the copy is done completely
                    // here and tail calls are run until none is left.
                    default: {
                        try {
                            for (TailCall tc = expression.processLeavingTail(next, context, node); tc != null; tc = tc.processLeavingTail()) {
                                // no-op
                            }
                        } catch (XPathException err) {
                            // Any error is given the instruction's location, unless it already has
                            // one, before it is rethrown.
                            err.maybeSetLocation(expression.getLocation());
                            throw err;
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Process the right-hand part of the operation (which will close the node)
         *
         * @param context XPath dynamic evaluation context
         * @throws XPathException if a dynamic error occurs
         */
        @Override
        protected void processRight(XPathContext context) throws XPathException {
            try {
                if (nodeKind == Type.DOCUMENT) {
                    next.endDocument();
                } else if (nodeKind == Type.ELEMENT) {
                    next.endElement();
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
        }

        /**
         * Returns null: this feed produces output through processLeft and processRight, not
         * through a receiver for the selected node.
         */
        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // method is not needed here
            return null;
        }


    }



}
