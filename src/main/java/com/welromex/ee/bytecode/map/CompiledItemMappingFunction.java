package com.welromex.ee.bytecode.map;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Base for generated mapping functions that map each item to at most one item.
 */
public abstract class CompiledItemMappingFunction implements ItemMappingFunction {

    /**
     * Null stands for "no item", so the input item is dropped from the result.
     */
    @Override
    public abstract Item mapItem(Item item) throws XPathException;

}
