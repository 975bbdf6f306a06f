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
 * The action of a streamed xsl:next-match instruction: the streamed context node is processed by
 * the template rule that comes next, in the current mode, after the current template rule, as
 * xsl:apply-templates would process it; if there is none, by the built-in rule.
 */
public class NextMatchAction extends ApplyTemplatesAction {

    public NextMatchAction(Expression expression, ItemFeed result, XPathContext context) {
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
        // The current rule is passed so the search resumes after it in the mode's rule order. If
        // no rule follows, the built-in rule applies.
        return ((Component.M) getMode()).getActor().getNextMatchRule(node, current, getLocalContext());
    }
}
