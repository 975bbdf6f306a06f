package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.StringValue;

/**
 * Streaming support for the string() function: the string value of a streamed node is built from
 * the events of its content (which are copied as they arrive), and delivered when the node ends.
 * An empty argument gives the zero-length string.
 */
public class StringFnStreamer extends StreamingAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Each selected item yields one string. Close adds the zero-length string only if nothing
        // was selected.
        return new ItemFeed(getExpression(), out, context) {
            private TinyBuilder builder;
            private boolean found;

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
                // Reset on each open, so a reopened feed starts as if its argument were empty.
                found = false;
            }

            @Override
            public void append(Item item) throws XPathException {
                found = true;
                getNextOutputter().append(new StringValue(item.getStringValueCS()));
            }

            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
                found = true;
                // This is a fresh builder per node. Found is set here so that an empty element
                // still gives its own zero-length string, and close does not add a second one.
                builder = new TinyBuilder(getPipelineConfiguration());
                return builder;
            }

            @Override
            public void endSelectedParentNode(Location locationId) throws XPathException {
                getNextOutputter().append(new StringValue(builder.getCurrentRoot().getStringValueCS()));
                // Dropping the builder releases the copied tree once its string has been
                // delivered.
                builder = null;
            }

            @Override
            public void close() throws XPathException {
                // After a failure no default value is written after the error.
                if (!found && !hasFailed()) {
                    getNextOutputter().append(StringValue.EMPTY_STRING);
                }
                super.close();
            }
        };
    }
}
