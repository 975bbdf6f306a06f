package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.QNameValue;

/**
 * This extension function is like the standard fn:QName function, but involving a single string
 * argument in which the URI appears as a "Q" followed by the URI enclosed in braces
 */
public class EQName extends SystemFunction {

    @Override
    public ZeroOrOne<QNameValue> call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item first = arguments[0].head();
        // An empty argument gives an empty result rather than an error.
        if (first == null) {
            return ZeroOrOne.empty();
        }
        String arg = first.getStringValue();
        // Any prefix is resolved against the static context retained at the call site.
        StructuredQName qname = StructuredQName.fromLexicalQName(arg, false, true, getRetainedStaticContext());
        return new ZeroOrOne<QNameValue>(new QNameValue(qname, BuiltInAtomicType.QNAME));
    }

}
