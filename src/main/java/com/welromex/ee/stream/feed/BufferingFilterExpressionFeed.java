package com.welromex.ee.stream.feed;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;

/**
 * A feed for a filter expression whose predicate cannot be applied to the streamed items as they
 * arrive (for example, because it depends on last()): the items selected by the base expression
 * are buffered, and the filter is applied to them once they are all known.
 */
public class BufferingFilterExpressionFeed extends BufferingFeed {

    public BufferingFilterExpressionFeed(Expression exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
    }

    @Override
    protected boolean isBufferedOperand(Expression exp, Operand o) {
        // The base is buffered, whether or not it is wrapped as a consuming operand. The predicate
        // is left as it stands.
        return o.getChildExpression() == ((FilterExpression) exp).getBase();
    }
}
