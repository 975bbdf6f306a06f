package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Comment;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

/**
 * Implement the function f:new-comment().
 * <p/>
 * This emulates the operation of xsl:comment, except that the result is a parentless comment node.
 */

public class NewComment extends SystemFunction {


    public NodeInfo call(XPathContext context, Sequence[] arguments) throws XPathException {
        Orphan orphan = new Orphan(context.getConfiguration());
        orphan.setNodeKind(Type.COMMENT);
        Item first = arguments[0].head();
        // Only the first item is used, and an empty argument gives an empty comment.
        String value = first == null ? "" : first.getStringValue();
        // The text is checked and adjusted by the XSLT rules for comment content before it is
        // stored.
        value = Comment.checkContentXSLT(value);
        orphan.setStringValue(value);
        return orphan;
    }
}
