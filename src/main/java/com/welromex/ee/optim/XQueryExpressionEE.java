package com.welromex.ee.optim;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;

/**
 * A compiled query, as made by the enterprise configuration. Beyond the query itself it can give
 * the path map of the query, which tells which parts of the source document the query can reach
 * and so allows the document to be projected.
 */

public class XQueryExpressionEE extends XQueryExpression {

    /**
     * Computed lazily by getPathMap.
     */
    private PathMap pathMap;

    public XQueryExpressionEE(Expression exp, QueryModule mainModule, boolean streaming) throws XPathException {
        super(exp, mainModule, streaming);
    }

    /**
     * Get the path map of the query, computed on first request
     *
     * @return the path map
     */

    public synchronized PathMap getPathMap() {
        // Because the method is synchronized, concurrent callers build the map once and share it.
        if (pathMap == null) {
            pathMap = new PathMap(expression);
        }
        return pathMap;
    }
}
