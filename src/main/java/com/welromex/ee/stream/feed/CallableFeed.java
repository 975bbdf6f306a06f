package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * A feed for a call on a function whose streamed argument takes at most one item: the function is
 * called once for each item that arrives, with that item as the value of the streamed argument
 * and the other arguments evaluated in the dynamic context. A streamed node is copied (as its
 * events arrive) before the function is called on it.
 */
public class CallableFeed extends ItemFeed {

    private final Function function;
    private final Expression[] arguments;
    /**
     * Defaults to 0 when no argument is known to be consuming.
     */
    private int streamedArg = 0;
    private final Deque<TinyBuilder> builders = new ArrayDeque<>();

    public CallableFeed(Function function, ItemFeed result, XPathContext context, Expression[] arguments) {
        super(result, context);
        this.function = function;
        this.arguments = arguments;
        for (int i = 0; i < arguments.length; i++) {
            // Arguments with no recorded posture are skipped. The first consuming argument becomes
            // the streamed one.
            if (Streamability.getPostureAndSweepIfKnown(arguments[i]) != null &&
                    Streamability.getSweep(arguments[i]) == Sweep.CONSUMING) {
                streamedArg = i;
                break;
            }
        }
    }

    @Override
    public void append(Item item) throws XPathException {
        if (hasFailed()) {
            return;
        }
        try {
            // A new argument array is made for each call, and the other arguments are evaluated
            // again for each item.
            Sequence[] args = new Sequence[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                args[i] = i == streamedArg ? item : arguments[i].iterate(getContext()).materialize();
            }
            processItems(function.call(getContext(), args).iterate(), getNextOutputter());
        } catch (XPathException e) {
            dynamicError(e);
        }
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
        // One builder per open node, kept on a stack because selected nodes can nest.
        TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
        builders.push(builder);
        return builder;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // Once all the node's content has arrived, the function receives the root of the copied
        // tree, not the streamed node.
        append(builders.pop().getCurrentRoot());
    }
}
