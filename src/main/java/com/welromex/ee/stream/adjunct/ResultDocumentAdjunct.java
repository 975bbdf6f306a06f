/*
 * Streams xsl:result-document when its content is consuming. In that case it supplies a feed that
 * runs the instruction's opening part before the streamed content and its closing part after it.
 * Otherwise it uses the parent-constructor feed maker. processLeft stores a receiver in next,
 * which processRight then ends and closes, so processLeft must run first.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.trans.XPathException;

/**
 * An adjunct for a ResultDocument instruction.
 *
 */
public class ResultDocumentAdjunct extends ParentConstructorAdjunct {

    @Override
    public FeedMaker getFeedMaker(final int arg) throws XPathException {
        final ResultDocument inst = (ResultDocument) getExpression();
        // The content's sweep alone chooses the feed maker; in the consuming branch the arg value
        // is not used.
        if (Streamability.getSweep(inst.getContentExpression()) == Sweep.CONSUMING) {
            return (watchManager, out, context) -> new ResultDocumentFeed(getExpression(), out, context);
        } else {
            return super.getFeedMaker(arg);
        }
    }

    /**
     * An event feed for the xsl:result-document instruction with streamable content
     */

    public static class ResultDocumentFeed extends ComplexNodeEventFeed {

        public ResultDocumentFeed(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        protected void processLeft(XPathContext context) throws XPathException {
            ResultDocument instr = (ResultDocument)getExpression();
            // The receiver returned here is kept in next so that processRight can end and close
            // the same destination.
            next = instr.processLeft(context);
        }

        @Override
        protected void processRight(XPathContext context) throws XPathException {
            try {
                // If endDocument fails, the error gets the current dynamic context attached and is
                // rethrown, so close is not reached on that path.
                next.endDocument();
            } catch (XPathException err) {
                err.setXPathContext(context);
                throw err;
            }
            next.close();
        }
    }

}
