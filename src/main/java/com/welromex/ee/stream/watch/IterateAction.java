package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.trans.XPathException;

/**
 * The action of a streamed xsl:iterate: the iteration parameters are initialized when the action
 * is opened, the body is evaluated for each selected item in turn (in inverted form if it consumes
 * the selected node), and the xsl:on-completion action is evaluated when the input is exhausted.
 */
public class IterateAction extends ForEachAction {

    public IterateAction(WatchManager watchManager, Expression expression, ItemFeed result, XPathContext context) {
        super(watchManager, expression, result, context);
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        Expression init = ((IterateInstr) getExpression()).getInitiallyExp();
        if (init != null) {
            // The initial parameter values are set up once, before any item arrives.
            init.process(getNextOutputter(), getBodyContext());
        }
    }

    @Override
    public void close() throws XPathException {
        Expression onCompletion = ((IterateInstr) getExpression()).getOnCompletion();
        // After a failure, xsl:on-completion is skipped.
        if (onCompletion != null && !hasFailed()) {
            XPathContext c2 = getBodyContext().newMinorContext();
            // Within xsl:on-completion there is no context item.
            c2.setCurrentIterator(null);
            onCompletion.process(getNextOutputter(), c2);
        }
        // The on-completion output is produced before the action closes.
        super.close();
    }
}
