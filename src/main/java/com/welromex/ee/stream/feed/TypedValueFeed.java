package com.welromex.ee.stream.feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that atomizes what it receives: each node (streamed or not) is replaced by the items of
 * its typed value, and atomic values are passed on unchanged.
 */
public class TypedValueFeed extends AtomicItemFeed {

    /**
     * The first argument to the superclass is deliberately null; this feed sends everything
     * through its own append.
     */
    public TypedValueFeed(ItemFeed result, XPathContext context) {
        super(null, result, context);
    }

    @Override
    public void append(Item item) throws XPathException {
        // Once this feed has failed, later items are dropped silently.
        if (hasFailed()) {
            return;
        }
        if (item instanceof NodeInfo) {
            // A node may atomize to zero or more items. An error while atomizing or passing them
            // on is reported through dynamicError rather than thrown to the caller.
            try {
                for (Item it : item.atomize()) {
                    getNextOutputter().append(it);
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
        } else {
            getNextOutputter().append(item);
        }
    }
}
