package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.OutputterEvent;
import net.sf.saxon.event.OutputterEventBuffer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.event.SignificantItemDetector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ConditionalBlock;
import net.sf.saxon.expr.instruct.OnEmptyExpr;
import net.sf.saxon.expr.instruct.OnNonEmptyExpr;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.StringValue;

/**
 * Streaming adjunct for a conditional block (the sequence constructor holding on-empty and
 * on-non-empty children): the children before the consuming operand run in open(), the consuming
 * operand streams through the feed, and the children after it run in close().
 */
public class ConditionalBlockAdjunct extends TransmissionAdjunct implements FeedMaker {

    // The consuming argument of the conditional block.

    private int consumingArg = -1;

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The consuming operand index is only known once the expression is final, so it is
        // recomputed here and again in makeItemFeed; the previous value is passed in as the
        // fallback.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }

    /**
     * Tracks whether the block's result is still empty. Output that might be dropped if nothing
     * significant follows is held in tentativeContent and replayed only once significant content
     * has been seen.
     */
    public static class ConditionalBlockFeed extends ItemFeed {

        // Consuming argument of the parent conditional block.

        private int consumingArg;
        /**
         * Starts true and becomes false on the first significant item or top-level event. close()
         * may reset it when the consuming operand is an on-empty child.
         */
        private boolean empty = true;

        // Nesting depth of the document and element nodes passed through so far
        private int level = 0;

        // Set when a document node starts at the top level, so that its children count as significant content
        private boolean watchForDocumentChildren;

        // Is the consuming argument of the parent conditional block an onEmpty()?
        private boolean consumingArgIsOnEmpty;

        // Tentative content: memoised events and items (potentially) received but not yet forwarded to next

        private List<OutputterEvent> tentativeContent = new ArrayList<>();

        // onNonEmpty expressions still to be evaluated once content is found
        private List<OnNonEmptyExpr> nonEmptyPendingList = new ArrayList<>();

        /**
         * arg must be a valid child index of exp; the constructor reads that child to decide
         * consumingArgIsOnEmpty.
         */
        ConditionalBlockFeed(ConditionalBlock exp, int arg, ItemFeed result, XPathContext context) {
            super(exp, result, context);
            consumingArg = arg;
            consumingArgIsOnEmpty = exp.getChildExpression(arg) instanceof OnEmptyExpr;
        }

        /**
         * Get the tentative content.
         *
         * TODO: get rid of this method; let the ContentAdjunct handle tentative content
         *
         * @return a list of memoised events and items
         */

        public List<OutputterEvent> getTentativeContent() {
            return tentativeContent;
        }

        /**
         * Flush the tentative content and discard it, once the result is known to be non-empty.
         * @throws XPathException if a dynamic error occurs
         */

        public void flushIfNonEmpty() throws XPathException {
            // Replays the buffered events in their original order, then clears them so they cannot
            // be emitted twice. While the result is still empty, nothing is replayed.
            if (!empty && !tentativeContent.isEmpty()) {
                Outputter out = getNextOutputter();
                for (OutputterEvent event : tentativeContent) {
                    event.replay(out);
                }
                tentativeContent.clear();
            }
        }

        /**
         * Note significant content at the top level, then flush any tentative content.
         * @throws XPathException if a dynamic error occurs
         */

        private void action() throws XPathException {
            // Only events at the top level count as content: depth 0, or depth 1 directly inside a
            // top-level document node. Events nested deeper lie inside a node that has already
            // counted.
            if (level == 0 || (level == 1 && watchForDocumentChildren)) {
                empty = false;
            }
            // The flush runs even when empty did not change here, so a buffer filled earlier is
            // emitted as soon as content is known.
            flushIfNonEmpty();
        }

        /**
         * Is the result empty, ie. have we not so far encountered significant content?
         *
         * @return true if the result is so far empty
         */

        public boolean isEmpty() {
            return empty;
        }

        private boolean isSignificant(Item item) {
            return SignificantItemDetector.isSignificant(item);
        }

        /**
         * @throws XPathException if a dynamic error occurs
         * @param terminator A mechanism for aborting watches.
         */

        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            ConditionalBlock block = (ConditionalBlock) getExpression();

            Outputter result = getNextOutputter();

            // Process everything up to but not including the consuming argument.
            for (int i = 0; i < consumingArg; i++) {
                Expression child = block.getChildExpression(i);
                // An on-empty child before the consuming operand is skipped here: emptiness cannot
                // be settled until the whole streamed input has been seen.
                if (child instanceof OnEmptyExpr) {
                    continue;
                }
                if (child instanceof OnNonEmptyExpr) {
                    // While nothing significant has been seen, on-non-empty output is buffered so
                    // it can be dropped if the block turns out empty.
                    if (empty) {
                        OutputterEventBuffer temp = new OutputterEventBuffer();
                        temp.setBuffer(tentativeContent);
                        SequenceIterator iter = child.iterate(getContext());
                        processItems(iter, temp);
                    } else {
                        SequenceIterator iter = child.iterate(getContext());
                        processItems(iter, result);
                    }
                } else {
                    child.iterate(getContext()).forEachOrFail(item -> {
                        // The first significant item decides non-emptiness, so buffered
                        // on-non-empty output is flushed before this item to keep document order.
                        if (empty && isSignificant(item)) {
                            empty = false;
                            flushIfNonEmpty();
                        }
                        result.append(item);
                    });
                }
            }
        }

        /**
         * @throws XPathException if a dynamic error occurs
         */


        public void close() throws XPathException {
            // When the consuming operand was itself an on-empty child, its streamed events said
            // nothing about emptiness, so the flag is reset before the later children are judged.
            if (consumingArgIsOnEmpty) {
                empty = true;
            }
            ConditionalBlock block = (ConditionalBlock) getExpression();
            Outputter result = getNextOutputter();
            // Process everything after the consuming argument.
            for (int i = consumingArg + 1; i < block.size(); i++) {
                final Expression child = block.getChildExpression(i);
                if (child instanceof OnEmptyExpr) {
                    if (empty) {
                        final SequenceIterator si = child.iterate(getContext());
                        processItems(si, result);
                    }
                } else if (child instanceof OnNonEmptyExpr) {
                    if (empty) {
                        // The last child has no later content that could release a buffer, so
                        // while still empty its output is dropped rather than buffered.
                        if (i == block.size() - 1) {
                            // don't memoise
                        } else {
                            OutputterEventBuffer temp = new OutputterEventBuffer();
                            temp.setBuffer(tentativeContent);
                            SequenceIterator iter = child.iterate(getContext());
                            processItems(iter, temp);
                        }
                    } else {
                        processItems(child.iterate(getContext()), result);
                    }
                } else {
                    child.iterate(getContext()).forEachOrFail(item -> {
                        if (isSignificant(item)) {
                            empty = false;
                            flushIfNonEmpty();
                        }
                        result.append(item);
                    });
                }
            }
            // Closing the downstream outputter here ends the whole result; nothing may be written
            // to this feed afterwards.
            result.close();
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // A selected parent node makes the result non-empty, so pending on-non-empty
            // expressions are evaluated first and their output precedes the node.
            if (empty) {
                empty = false;
                flushIfNonEmpty();
                for (OnNonEmptyExpr e : nonEmptyPendingList) {
                    SequenceIterator si = e.iterate(getContext());
                    processItems(si, getNextOutputter());
                }
            }
            return getResult().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResult().endSelectedParentNode(locationId);
        }

        @Override
        public void startDocument(int properties) throws XPathException {
            // Only a document starting at depth 0 makes its children count as top-level content.
            if (level == 0) {
                watchForDocumentChildren = true;
            }
            level++;
            getNextOutputter().startDocument(properties);
        }

        @Override
        public void endDocument() throws XPathException {
            level--;
            // Cleared on every endDocument, so a nested document ending also turns off the
            // document-children rule.
            watchForDocumentChildren = false;
            getNextOutputter().endDocument();
        }

        /**
         * @param elemName   Name code of the element
         * @param typeCode   Integer code identifying the type of the element to the Configuration
         * @param location   the location of the element
         * @param properties properties of the element node
         * @throws XPathException if a dynamic error occurs
         */

        public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
                throws XPathException {
            // action() runs before the depth rises, so the element itself is judged at its
            // parent's level.
            action();
            level++;
            getNextOutputter().startElement(elemName, typeCode, location, properties);
        }

        public void startElement(NodeName elementName, SchemaType type,
                                 AttributeMap attributes, NamespaceMap namespaces,
                                 Location location, int properties)
                throws XPathException {
            action();
            level++;
            getNextOutputter().startElement(elementName, type, attributes, namespaces, location, properties);
        }

        public void namespace(String prefix, String namespaceUri, int properties) throws XPathException {
            action();
            getNextOutputter().namespace(prefix, namespaceUri, properties);
        }

        /**
         * @throws XPathException if a dynamic error occurs
         */

        public void endElement() throws XPathException {
            // An end tag never counts as content, so action() is not called.
            level--;
            getNextOutputter().endElement();
        }

        /**
         * @param chars      the character content
         * @param location   the location of the text
         * @param properties properties of the text node
         * @throws XPathException if a dynamic error occurs
         */

        public void characters(CharSequence chars, Location location, int properties) throws XPathException {
            // A single-space text node carrying that property flag may be a separator belonging to
            // a preceding on-non-empty child, so while the result is empty it is buffered instead
            // of making the result non-empty.
            if (ReceiverOption.contains(properties, 1048576) &&
                    isEmpty() && chars.toString().equals(" ")) {
                // Potential whitespace text node accompanying preceding OnNonEmpty; memoize it
                tentativeContent.add(new OutputterEvent.Text(" ", location, properties));

            } else {
                action();
                getNextOutputter().characters(chars, location, properties);
            }
        }

        /**
         * @param content    the content of the comment
         * @param location   the location of the comment
         * @param properties properties of the comment node
         * @throws XPathException if a dynamic error occurs
         */

        public void comment(CharSequence content, Location location, int properties) throws XPathException {
            action();
            getNextOutputter().comment(content, location, properties);
        }

        public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location,
                              int properties) throws XPathException {
            action();
            getNextOutputter().attribute(attName, typeCode, value, location, properties);
        }

        /**
         * @param item the item to be appended
         * @throws XPathException if a dynamic error occurs
         */

        public void append(Item item) throws XPathException {
            // A zero-length string is not significant: it is buffered while the result is empty
            // and passed straight through otherwise, without ever setting empty to false.
            if (item instanceof StringValue && ((StringValue) item).isZeroLength()) {
                // Potential zero-length string accompanying preceding OnNonEmpty(); memoize it
                if (isEmpty()) {
                    tentativeContent.add(new OutputterEvent.Append(item, Loc.NONE, ReceiverOption.NONE));
                } else {
                    getNextOutputter().append(item);
                }
            } else {
                action();
                getNextOutputter().append(item);
            }
        }
    }

    /**
     * Given this expression, which is contextually parsed, and which can operate with streamed input,
     * create a corresponding ItemFeed to handle that input data as it arrives.
     * @param watchManager the watch manager
     * @param out          An ItemFeed to which the result of the operation is passed.
     * @param context      the dynamic context
     * @return the new event consumer
     * @throws XPathException if a dynamic error occurs
     */

    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        // Recomputed here too, because this path may run without getWatchMaker having been called.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return new ConditionalBlockFeed(
                (ConditionalBlock) getExpression(), consumingArg, out, context);
    }



}
