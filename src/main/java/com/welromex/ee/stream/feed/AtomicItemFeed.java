package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * A feed for an expression that works on atomic values: a streamed node that is selected is
 * atomized once its content has arrived (it is copied as its events arrive, and the copy is
 * atomized), and the items of its typed value are passed to {@link #append} one by one.
 */
public abstract class AtomicItemFeed extends ItemFeed {

    /**
     * A stack, because selected nodes can nest: the innermost node ends first and pops its own
     * builder.
     */
    private final Deque<TinyBuilder> builders = new ArrayDeque<>();

    public AtomicItemFeed(Expression exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
        TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
        builders.push(builder);
        return builder;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // The builder is popped even after a failure, so the stack stays matched with the node
        // starts.
        NodeInfo copy = builders.pop().getCurrentRoot();
        if (hasFailed()) {
            return;
        }
        AtomicSequence value;
        try {
            value = copy.atomize();
        } catch (XPathException e) {
            dynamicError(e);
            return;
        }
        // Atomizing can give several items, for example for a list-typed element, and each is
        // appended separately. An empty typed value appends nothing.
        for (Item item : value) {
            append(item);
        }
    }
}
