package com.welromex.ee.bytecode.map;

import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Base for generated mapping functions that evaluate a step with the context item set by the
 * calling iterator, returning an iterator over the result of the step.
 */
public abstract class CompiledContextMappingFunction implements ContextMappingFunction {

    /**
     * The context passed in already holds the current item, so the generated step reads the item
     * from the context.
     */
    @Override
    public abstract SequenceIterator map(XPathContext context) throws XPathException;

}
