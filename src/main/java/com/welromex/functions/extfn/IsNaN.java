/*
 * Returns true when the head of the first argument, cast to an atomic value, reports itself as
 * NaN.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

/**
 * Implementation of the is-NaN() function
 */

public class IsNaN extends SystemFunction {

    public BooleanValue call(XPathContext context, Sequence[] arguments) throws XPathException {
        return BooleanValue.get(((AtomicValue)arguments[0].head()).isNaN());
    }

}
