/*
 * Buffers the streamed output of a try expression so that it reaches the downstream feed only if
 * the try body finishes without a dynamic error. Appended items are collected in memory, and close
 * replays them to the original result. If an error arrives first, dynamicError drops the buffer
 * and writes the output of the first catch clause whose name test matches the error code. The
 * shared done flag makes later close or error calls return early once a catch clause has taken
 * over.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TryCatch;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public class TryCatchAdjunct extends TransmissionAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new TryCatchFeed(getExpression(), out, context);
    }

    public static class TryCatchFeed extends ItemFeed {

        /**
         * Downstream feed that receives either the replayed buffer or the catch clause output; the
         * superclass's next outputter is the buffer, not this feed.
         */
        private ItemFeed originalResult;
        private boolean done = false;
        /**
         * Lets an error raised before open still open the downstream feed before catch output is
         * written to it.
         */
        private boolean open = false;

        TryCatchFeed(Expression exp, ItemFeed out, XPathContext context) {
            // Appended items go to a SequenceCollector, so nothing passes downstream until close.
            super(new ComplexContentOutputter(new SequenceCollector(out.getPipelineConfiguration())), context, true);
            setExpression(exp);
            this.originalResult = out;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            originalResult.open(terminator);
            getNextOutputter().open();
            open = true;
        }

        @Override
        public void append(Item item) throws XPathException {
            getNextOutputter().append(item);
        }

        @Override
        public void close() throws XPathException {
            ComplexContentOutputter out = (ComplexContentOutputter)getNextOutputter();
            SequenceCollector collector = (SequenceCollector)out.getReceiver();
            // The collector is closed before the done check; when done is set, its buffered items
            // are discarded because catch output has replaced them.
            collector.close();
            if (done) {
                return;
            }
            try {
                for (Item i : collector.getList()) {
                    originalResult.append(i);
                }
            } catch (XPathException e) {
                // An error while replaying the buffer goes through the catch clauses, like an
                // error in the try body.
                dynamicError(e);
                return;
            }
            originalResult.close();
        }

        @Override
        public void dynamicError(XPathException err) throws XPathException {
            // Errors flagged as global skip the catch clauses and are rethrown below, with the
            // flag cleared.
            if(err.isGlobalError()) {
                // this error is not to be treated as a global error here, so clear the flag again
                err.setIsGlobalError(false);
            } else {
                // Only the first non-global error is handled; later ones are ignored.
                if (done) {
                    return;
                }
                if (!open) {
                    // the feed has not been opened yet: open it before writing the result of the catch clause
                    open(new Terminator());
                }
                done = true;
                StructuredQName code = err.getErrorCodeQName();
                for (TryCatch.CatchClause clause : ((TryCatch) getExpression()).getCatchClauses()) {
                    // An error without a code is matched under a fixed name in the Saxon
                    // namespace.
                    if (code == null) {
                        code = new StructuredQName("saxon", NamespaceConstant.SAXON, "XXXX9999");
                    }
                    if (clause.nameTest.matches(code)) {
                        Expression caught = clause.catchOp.getChildExpression();
                        XPathContextMajor catchContext = getContext().newContext();
                        catchContext.setCurrentException(err);
                        final SequenceIterator iter = caught.iterate(catchContext);
                        // Catch output goes straight to the original result, bypassing the buffer.
                        processItems(iter, originalResult);
                        originalResult.close();
                        return;
                    }
                }
            }
            // we've not caught the error.
            err.setHasBeenReported(false);  // so we report it once on the way out
            throw err;
        }

    }

}
