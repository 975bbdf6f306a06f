/*
 * Creates a parentless namespace node. Its name is the prefix given as the first argument, and its
 * string value, which is the namespace URI, is the second argument's string value.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

/**
 * <p>This class implements the saxon:new-namespace extension function</p>
 */

public class NewNamespace extends SystemFunction {

    /**
     * Call the namespace() function to return a new Namespace node.
     */
    @Override
    public NodeInfo call(XPathContext context, Sequence[] arguments)
      throws XPathException {

        Orphan orphan = new Orphan(context.getConfiguration());
        orphan.setNodeKind(Type.NAMESPACE);
        String name = arguments[0].head().getStringValue();
        // The prefix must be an NCName, so "p" passes, while "p:q" or "1p" fails with FORG0001
        // before any name is set on the node.
        if (!NameChecker.isValidNCName(name)) {
            throw new XPathException("Name of namespace node must be a valid NCName: " + name, "FORG0001");
        }
        orphan.setNodeName(new FingerprintedQName("", "", name));
        // Only the first item of each argument is read, and any further items are ignored.
        orphan.setStringValue(arguments[1].head().getStringValueCS());
        return orphan;
    }
}
