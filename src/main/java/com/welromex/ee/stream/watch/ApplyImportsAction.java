package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingNode;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ITemplateCall;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;

/**
 * The action of a streamed xsl:apply-imports instruction: the streamed context node is processed
 * by the best template rule, in the current mode, among those imported into the module of the
 * current template rule (those whose import precedence is lower than that of the current rule,
 * down to the lowest precedence within its imports), as xsl:apply-templates would process it; if
 * there is none, by the built-in rule.
 */
public class ApplyImportsAction extends ApplyTemplatesAction {

    public ApplyImportsAction(Expression expression, ItemFeed result, XPathContext context) {
        // The expression is kept only when it is a template call; otherwise null is passed.
        super(expression instanceof ITemplateCall ? expression : null, result, context);
    }

    @Override
    protected Rule getRule(FleetingNode node) throws XPathException {
        Rule current = getContext().getCurrentTemplateRule();
        // This is dynamic error XTDE0560, raised when no template rule is current.
        if (current == null) {
            throw new XPathException("There is no current template rule", "XTDE0560");
        }
        // The search covers import precedences from the current rule's minimum import precedence
        // up to one below its own. With a precedence of 5 and a minimum of 2, rules with
        // precedence 2 to 4 are considered.
        return ((Component.M) getMode()).getActor().getRule(
                node, current.getMinImportPrecedence(), current.getPrecedence() - 1, getLocalContext());
    }
}
