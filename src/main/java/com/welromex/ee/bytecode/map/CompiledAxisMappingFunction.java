/*
 * Abstract mapping function whose subclasses return an AxisIterator for each input item.
 */
package com.welromex.ee.bytecode.map;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;

public abstract class CompiledAxisMappingFunction implements MappingFunction {

    @Override
    public abstract AxisIterator map(Item item) throws XPathException;

}
