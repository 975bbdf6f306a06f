// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;

/** xsl:comment and comment{}: creates a comment node. */
public abstract class Comment extends SimpleNodeConstructor {

    protected Comment(Expression select) {
        super(select);
    }

    /** XSLT rule: "--" becomes "- -", and a final "-" is followed by a space. */
    public static String checkContentXSLT(String comment) {
        int hh;
        while ((hh = comment.indexOf("--")) >= 0) {
            comment = comment.substring(0, hh + 1) + ' ' + comment.substring(hh + 1);
        }
        if (comment.endsWith("-")) {
            comment = comment + ' ';
        }
        return comment;
    }

    /** XQuery rule: a comment may not contain "--" or end with "-". */
    public static String checkContentXQuery(String comment) throws XPathException {
        if (comment.contains("--")) {
            throw new XPathException("Invalid characters (--) in comment", "XQDY0072");
        }
        if (comment.endsWith("-")) {
            throw new XPathException("Comment cannot end in '-'", "XQDY0072");
        }
        return comment;
    }

    /** True if the comment was created by XSLT (whose content rules differ from XQuery's). */
    public abstract boolean isXSLT();
}
