package com.welromex.ee.update;

import com.welromex.expr.XQueryParserExtensionPE;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.trans.XPathException;

/**
 * The XQuery parser extension of the enterprise configuration: the syntax extensions of
 * {@link XQueryParserExtensionPE}, and, when the query is parsed as an updating query, the
 * expressions of XQuery Update, which are parsed by {@link UpdateParser}.
 */

public class XQueryParserExtensionEE extends XQueryParserExtensionPE {

    /**
     * This is fixed when the extension is created, so update syntax is accepted either for the
     * whole query or not at all.
     */
    private final boolean updating;

    /**
     * Create the extension
     *
     * @param updating true if XQuery Update syntax is accepted
     */

    public XQueryParserExtensionEE(boolean updating) {
        this.updating = updating;
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * Every update construct goes through this check before UpdateParser reads any of it. The
     * construct name only labels the message.
     */
    private void checkUpdating(XPathParser parser, String construct) throws XPathException {
        if (!updating) {
            parser.grumble(construct + " expressions are allowed only when XQuery Update is enabled");
        }
    }

    /**
     * Parse a copy/modify (transform) expression; the parser is at the "copy" token
     */

    public Expression parseTransformExpression(XPathParser parser) throws XPathException {
        // The same check guards every update construct, so copy-modify is refused too when
        // updating is off.
        checkUpdating(parser, "Copy-modify");
        return UpdateParser.parseTransformExpression(parser);
    }

    /**
     * Parse an insert expression; the parser is at the "insert node(s)" token
     */

    public Expression parseInsertExpression(XPathParser parser) throws XPathException {
        checkUpdating(parser, "Insert");
        return UpdateParser.parseInsertExpression(parser);
    }

    /**
     * Parse a delete expression; the parser is at the "delete node(s)" token
     */

    public Expression parseDeleteExpression(XPathParser parser) throws XPathException {
        checkUpdating(parser, "Delete");
        return UpdateParser.parseDeleteExpression(parser);
    }

    /**
     * Parse a replace expression; the parser is at the "replace node" or "replace value of node" token
     *
     * @param valueOf true for "replace value of node"
     */

    public Expression parseReplaceExpression(XPathParser parser, boolean valueOf) throws XPathException {
        checkUpdating(parser, "Replace");
        // valueOf chooses between the two replace forms, and both share the one check above.
        return valueOf ? UpdateParser.parseReplaceValueExpression(parser) : UpdateParser.parseReplaceNodeExpression(parser);
    }

    /**
     * Parse a rename expression; the parser is at the "rename node" token
     */

    public Expression parseRenameExpression(XPathParser parser) throws XPathException {
        checkUpdating(parser, "Rename");
        return UpdateParser.parseRenameExpression(parser);
    }
}
