/*
 * Passes streamed output through only when the enclosing conditional block is empty at the moment
 * this feed opens. The feed's destination must be a ConditionalBlockFeed, which it asks once, at
 * open, whether anything has been produced yet. Every item and every node or tree event is then
 * forwarded unchanged or silently dropped according to that stored answer. Close is forwarded in
 * every case.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class OnEmptyAdjunct extends TransmissionAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // The cast throws ClassCastException if out is not a ConditionalBlockFeed.
        return new OnEmptyFeed(getExpression(), (ConditionalBlockAdjunct.ConditionalBlockFeed) out, context);
    }

    private static class OnEmptyFeed extends ItemFeed {

        /**
         * Fixed at open; output that reaches the conditional block afterwards does not change it.
         */
        boolean isEmpty;

        OnEmptyFeed(Expression expr, ConditionalBlockAdjunct.ConditionalBlockFeed next, XPathContext context) {
            super(expr, next, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // Read after super.open, so the flag reflects the block's state at the point this feed
            // opens.
            isEmpty = ((ConditionalBlockAdjunct.ConditionalBlockFeed) getNextOutputter()).isEmpty();
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            if (isEmpty) {
                return super.startSelectedParentNode(node, locationId);
            } else {
                // When the block already has content, null is returned in place of a receiver for
                // the selected node.
                return null;
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            if (isEmpty) {
                getNextOutputter().append(item);
            }
        }


        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            if (isEmpty) {
                super.endSelectedParentNode(locationId);
            }
        }

        @Override
        public void close() throws XPathException {
            // Close is forwarded even when everything was dropped, so the next feed still sees
            // this feed finish.
            super.close();
        }

        @Override
        public void startDocument(int properties) throws XPathException {
            // The same flag gates every tree event below. For example, with the block already
            // non-empty, a startElement and its matching endElement are both dropped, so the
            // forwarded events stay balanced.
            if (isEmpty) {
                super.startDocument(properties);
            }
        }

        @Override
        public void endDocument() throws XPathException {
            if (isEmpty) {
                super.endDocument();
            }
        }

        @Override
        public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
            if (isEmpty) {
                super.startElement(elemName, typeCode, location, properties);
            }
        }

        @Override
        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
            if (isEmpty) {
                super.startElement(elemName, type, attributes, namespaces, location, properties);
            }
        }

        @Override
        public void namespace(String prefix, String namespaceUri, int properties) throws XPathException {
            if (isEmpty) {
                super.namespace(prefix, namespaceUri, properties);
            }
        }

        @Override
        public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
            if (isEmpty) {
                super.attribute(attName, typeCode, value, location, properties);
            }
        }

        @Override
        public void startContent() throws XPathException {
            if (isEmpty) {
                super.startContent();
            }
        }

        @Override
        public void endElement() throws XPathException {
            if (isEmpty) {
                super.endElement();
            }
        }

        @Override
        public void characters(CharSequence chars, Location location, int properties) throws XPathException {
            if (isEmpty) {
                super.characters(chars, location, properties);
            }
        }

        @Override
        public void processingInstruction(String name, CharSequence data, Location location, int properties) throws XPathException {
            if (isEmpty) {
                super.processingInstruction(name, data, location, properties);
            }
        }

        @Override
        public void comment(CharSequence content, Location location, int properties) throws XPathException {
            if (isEmpty) {
                super.comment(content, location, properties);
            }
        }
    }
}
