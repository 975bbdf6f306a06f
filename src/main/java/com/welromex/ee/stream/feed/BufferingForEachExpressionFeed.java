package com.welromex.ee.stream.feed;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEach;

/**
 * A feed for an xsl:for-each whose body cannot be evaluated item by item as the selected items
 * arrive (for example, because it depends on last()): the selected items are buffered, and the
 * body is evaluated for each of them once they are all known.
 */
public class BufferingForEachExpressionFeed extends BufferingFeed {

    public BufferingForEachExpressionFeed(ForEach exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
    }

    @Override
    protected boolean isBufferedOperand(Expression exp, Operand o) {
        // Only the select expression is buffered. The body is left unchanged and evaluated once
        // per buffered item.
        return o.getChildExpression() == ((ForEach) exp).getSelect();
    }
}
