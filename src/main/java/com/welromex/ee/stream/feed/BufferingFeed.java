package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.ConsumingOperand;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.SequenceExtent;

/**
 * A feed for an expression that has no streaming implementation of its own: the items of its
 * streamed operand are buffered (a streamed node is copied into a tree of its own as its events
 * arrive), and when the input is complete the expression is evaluated with the buffered items as
 * the value of that operand, the results going to the result feed.
 */
public class BufferingFeed extends ItemFeed {

    private List<Item> buffer;
    private final Deque<TinyBuilder> builders = new ArrayDeque<>();
    /**
     * For each open streamed node, this holds the buffer slot reserved for its copy.
     */
    private final Deque<Integer> positions = new ArrayDeque<>();

    public BufferingFeed(Expression exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // A new buffer on each open, so a reopened feed does not see earlier items.
        buffer = new ArrayList<>();
    }

    @Override
    public void append(Item item) throws XPathException {
        buffer.add(item);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
        TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
        builders.push(builder);
        // A null placeholder keeps the node's place, so items arriving inside its content come
        // after it. For example, the node takes slot 0, an inner item slot 1, and slot 0 is filled
        // when the node ends.
        positions.push(buffer.size());
        buffer.add(null);
        return builder;
    }

    @Override
    public void endSelectedParentNode(Location locationId) {
        // Nested nodes end in reverse order, so popping both stacks pairs each copy with its own
        // slot.
        buffer.set(positions.pop(), builders.pop().getCurrentRoot());
    }

    /**
     * Ask whether an operand of (a copy of) the expression is the one whose value is buffered
     *
     * @param exp the copy of the expression
     * @param o   an operand of the copy
     * @return true for the streamed operand: by default, the one wrapped in a ConsumingOperand
     */
    protected boolean isBufferedOperand(Expression exp, Operand o) {
        return o.getChildExpression() instanceof ConsumingOperand;
    }

    @Override
    public void close() throws XPathException {
        if (!hasFailed()) {
            try {
                // A copy of the expression is changed, so the expression itself keeps its streamed
                // operand.
                Expression exp = getExpression().copy(new RebindingMap());
                for (Operand o : exp.operands()) {
                    if (isBufferedOperand(exp, o)) {
                        o.setChildExpression(Literal.makeLiteral(SequenceExtent.makeSequenceExtent(buffer)));
                        // Only the first matching operand is replaced.
                        break;
                    }
                }
                // The expression is evaluated only at close, after the whole input has been
                // buffered.
                processItems(exp.iterate(getContext()), getNextOutputter());
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        super.close();
    }
}
