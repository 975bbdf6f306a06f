package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

/**
 * <p>This class implements the saxon:new-text extension function</p>
 */

public class NewText extends SystemFunction {


    /**
     * Call the new-text() function to return a new Text node.
     */

    @Override
    public NodeInfo call(XPathContext context, Sequence[] arguments)
      throws XPathException {
        // A parentless text node; an empty argument yields a text node with zero-length content.
        Orphan orphan = new Orphan(context.getConfiguration());
        orphan.setNodeKind(Type.TEXT);
        Item first = arguments[0].head();
        orphan.setStringValue(first == null ? "" : first.getStringValueCS());
        return orphan;
    }
}
