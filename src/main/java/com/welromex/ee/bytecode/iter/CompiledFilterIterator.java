/*
 * Abstract filter over a base sequence. setSequence must be called before next: it creates a minor
 * context that tracks the base as its focus, so the subclass's matches method sees each item as
 * the current context item.
 */
package com.welromex.ee.bytecode.iter;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public abstract class CompiledFilterIterator implements SequenceIterator {

    protected FocusIterator base;
    protected XPathContext filterContext = null;

    public final void setSequence(SequenceIterator base, XPathContext context) {
        this.filterContext = context.newMinorContext();
        this.filterContext.trackFocus(base);
        this.base = filterContext.getCurrentIterator();
    }

    @Override
    public final Item next() throws XPathException {
        Item next;
        // Items are pulled until one matches. Once the base is exhausted, null is returned.
        while ((next = base.next()) != null) {
            if (matches()) {
                return next;
            }
        }
        return null;
    }

    protected abstract boolean matches() throws XPathException;

    @Override
    public void close() {
        base.close();
    }


}
