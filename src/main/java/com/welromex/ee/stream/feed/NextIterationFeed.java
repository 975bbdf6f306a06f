package com.welromex.ee.stream.feed;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;

/**
 * The feed for an xsl:next-iteration instruction one of whose parameters takes its value from
 * the stream: the items of that parameter are buffered, and when they are complete the instruction
 * is evaluated with them as the value of the parameter, setting up the next iteration.
 */
public class NextIterationFeed extends BufferingFeed {

    /**
     * This is a zero-based index into the operands, in the order that exp.operands() returns them.
     */
    private final int streamedOperand;

    /**
     * Create the feed
     *
     * @param exp     the next-iteration instruction
     * @param result  the feed receiving its results
     * @param context the dynamic context
     * @param arg     the position (counting from 0) of the streamed operand among the operands of
     *                the instruction
     */
    public NextIterationFeed(Expression exp, ItemFeed result, XPathContext context, int arg) {
        super(exp, result, context);
        this.streamedOperand = arg;
    }

    @Override
    protected boolean isBufferedOperand(Expression exp, Operand o) {
        // Operands are matched by identity. For example, with arg 1 only the second operand is
        // buffered. An operand that is not found is never buffered.
        int i = 0;
        for (Operand op : exp.operands()) {
            if (op == o) {
                return i == streamedOperand;
            }
            i++;
        }
        return false;
    }
}
