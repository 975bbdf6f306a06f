package com.welromex.ee.bytecode.map;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Base for the generated action of a "for" expression whose return clause delivers at most one
 * item: each item of the input is bound to the range variable in the context, and mapped to the
 * value of the return clause.
 */
public abstract class ForItemMappingAction implements ItemMappingFunction {

    /**
     * The dynamic context in which the range variable is bound; read by the generated code
     */
    protected XPathContext context;

    /**
     * Must be called before mapItem(). The generated code reads the range variable from this
     * field, and mapItem() receives only the item.
     */
    public void setContext(XPathContext context) {
        this.context = context;
    }

    /**
     * The item is the value to be bound to the range variable. The result may be null when the
     * return clause is empty.
     */
    @Override
    public abstract Item mapItem(Item item) throws XPathException;

}
