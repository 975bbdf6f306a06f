/*
 * Compiles a query string supplied at run time into an XQueryExpression and hands it back wrapped
 * as an external object item.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ExternalObject;
import net.sf.saxon.value.ObjectValue;

/**
 * Implementation of the extension function ext:compile-query()
 */
public class CompileQuery extends SystemFunction {

    @Override
    public ExternalObject<XQueryExpression> call(XPathContext context, Sequence[] arguments) throws XPathException {
        String query = arguments[0].head().getStringValue();
        // The static context comes from the calling context's Configuration, so the query is
        // compiled under the same configuration as the caller.
        StaticQueryContext sqc = context.getConfiguration().newStaticQueryContext();
        XQueryExpression exp = sqc.compileQuery(query);
        // Wrapping lets the compiled query travel as an ordinary XPath item.
        return new ObjectValue<XQueryExpression>(exp);
    }
}
