/*
 * Streams an expression that joins adjacent text nodes into one. The watch maker is offered only
 * when the merger consumes its input. It triggers on a pattern made from the base expression and
 * passes the matched content through a SimpleContentFeed. The item feed buffers text from text
 * items and character events. It emits the buffered text as a single text node whenever a non-text
 * item, markup event, new parent node or close arrives, which keeps the output order.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.SimpleContentFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * Streaming support for an AdjacentTextNodeMerger expression, which merges adjacent text nodes in a sequence.
 */
public class AdjacentTextNodeMergerAdjunct extends TransmissionAdjunct implements FeedMaker {

    public AdjacentTextNodeMergerAdjunct() {
    }

    /**
     * Returns null when the merger does not consume the stream, or when no streaming pattern can
     * be made from its base expression. The trigger takes its pipeline configuration from the
     * watch manager.
     */
    public WatchMaker getWatchMaker(boolean forGrouping) {
        AdjacentTextNodeMerger merger = (AdjacentTextNodeMerger) getExpression();
        if (Streamability.getSweep(merger) != Sweep.CONSUMING) {
            return null;
        } else {
            Expression select = merger.getBaseExpression();
            final Pattern selection = StreamingPatternMaker.makeStreamingPattern(
                    select, getConfiguration(), null);
            if (selection != null) {
                return new WatchMaker() {
                    public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) {
                        SimpleContentFeed action = new SimpleContentFeed(out);
                        Trigger watch = new Trigger(selection, action, context);
                        watch.setPipelineConfiguration(watchManager.getPipelineConfiguration());
                        return watch;
                    }
                };
            } else {
                return null;
            }
        }
    }

    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new AdjacentTextNodeMergerFeed(getExpression(), out, context);
    }

    /**
     * Feed that merges adjacent text nodes before passing items on.
     */

    private static class AdjacentTextNodeMergerFeed extends ItemFeed {

        /**
         * Collects the text of consecutive text items and character events; prevText is true only
         * while the buffer holds unflushed text.
         */
        private FastStringBuffer buffer = new FastStringBuffer(100);
        private boolean prevText = false;

        AdjacentTextNodeMergerFeed(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        public void append(Item item) throws XPathException {
            // Empty text is skipped without setting prevText. For example, the items "a", "" and
            // "b" followed by an element give a single text node "ab" before that element.
            if (AdjacentTextNodeMerger.isTextNode(item)) {
                CharSequence text = item.getStringValueCS();
                if (text.length() > 0) {
                    buffer.cat(text);
                    prevText = true;
                }
            } else {
                // Buffered text is flushed before the non-text item, so it keeps its place ahead
                // of that item.
                flush();
                getNextOutputter().append(item);
            }
        }

        @Override
        public void characters(CharSequence chars, Location location, int properties)
                throws XPathException {
            // Character events share the buffer with text items, so adjacent text from either
            // source is merged.
            if (chars.length() > 0) {
                buffer.cat(chars);
                prevText = true;
            }
        }

        /**
         * Emits the buffer as a parentless text node, then empties the buffer. When prevText is
         * false nothing is emitted, so no empty text node is ever produced.
         */
        private void flush() throws XPathException {
            if (prevText) {
                Orphan orphan = new Orphan(getPipelineConfiguration().getConfiguration());
                orphan.setNodeKind(Type.TEXT);
                orphan.setStringValue(buffer.toString());
                getNextOutputter().append(orphan);
                buffer.setLength(0);
            }
            prevText = false;
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Text buffered before a selected parent node must be emitted before it, and must not
            // merge with text inside it.
            flush();
            return super.startSelectedParentNode(node, locationId);
        }

        /**
         * Markup events flush any buffered text first, so it is emitted before them and is never
         * joined to later text.
         */
        public void startElement(NodeName elemName, net.sf.saxon.type.SchemaType typeCode, Location location, int properties)
                throws XPathException {
            flush();
            super.startElement(elemName, typeCode, location, properties);
        }

        @Override
        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                                 NamespaceMap namespaces, Location location, int properties)
                                                            throws XPathException {
            flush();
            super.startElement(elemName, type, attributes, namespaces, location, properties);
        }

        @Override
        public void endElement() throws XPathException {
            flush();
            super.endElement();
        }

        public void processingInstruction(String name, CharSequence data, Location location, int properties)
                throws XPathException {
            flush();
            super.processingInstruction(name, data, location, properties);
        }

        @Override
        public void comment(CharSequence content, Location location, int properties) throws XPathException {
            flush();
            super.comment(content, location, properties);
        }

        /**
         * The final flush ensures that trailing text is emitted before the next outputter is
         * closed.
         */
        public void close() throws XPathException {
            flush();
            getNextOutputter().close();
        }
    }
}
