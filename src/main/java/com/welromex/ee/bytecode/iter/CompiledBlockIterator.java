/*
 * Abstract iterator base that supplies fields a subclass's next method can work with: an int state
 * starting at 0, a current sub-iterator starting as null, and the dynamic context. The context is
 * given either at construction or through setContext.
 */
package com.welromex.ee.bytecode.iter;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public abstract class CompiledBlockIterator implements SequenceIterator {

    protected int state = 0;
    protected XPathContext context;
    protected SequenceIterator currentIterator = null;

    public CompiledBlockIterator(){}
    public CompiledBlockIterator(XPathContext context){this.context = context;}

    public XPathContext getContext(){return context;}
    public void setContext(XPathContext context){this.context = context;}

    @Override
    public abstract Item next() throws XPathException;


}
