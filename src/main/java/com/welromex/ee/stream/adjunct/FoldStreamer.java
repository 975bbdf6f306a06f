/*
 * Streams a folding system function by feeding its first argument item by item into a Fold object
 * and emitting the fold's result at the end. getFeedMaker supplies this streamer only for argument
 * 0. The other arguments are turned into lazy sequences when the feed is built and handed to the
 * folding function to create the Fold. The feed can stop the stream early once the fold reports it
 * is finished.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.AtomicItemFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Fold;
import net.sf.saxon.functions.FoldingFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;

public class FoldStreamer extends StreamingAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Any argument other than the first uses the default feed maker.
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        SystemFunctionCall call = (SystemFunctionCall) getExpression();
        return new FoldFeed(call, out, context);
    }

    private static class FoldFeed extends AtomicItemFeed {

        private Fold fold;

        public FoldFeed(SystemFunctionCall expression, ItemFeed result, XPathContext context) throws XPathException {
            super(expression, result, context);
            // The array holds every argument except the first, which arrives as the stream; for a
            // call with three arguments it has two slots, filled from arguments 1 and 2.
            final Sequence[] additionalArgs = SequenceTool.makeSequenceArray(expression.getArity() - 1);
            for (int i = 1; i < expression.getArity(); i++) {
                additionalArgs[i - 1] = SequenceTool.toLazySequence(expression.getArg(i).iterate(context));
            }
            FoldingFunction ff = (FoldingFunction) expression.getTargetFunction();
            fold = ff.getFold(context, additionalArgs);
        }

        @Override
        public void append(Item item) throws XPathException {
            // Once a dynamic error has been recorded, further items are ignored.
            if (!hasFailed()) {
                try {
                    fold.processItem(item);
                } catch (XPathException err) {
                    // An error from the fold is reported through dynamicError instead of
                    // propagating out of append.
                    dynamicError(err);
                }
                // A finished fold makes the feed close, which writes the result, and then asks the
                // terminator to end the stream.
                if (fold.isFinished()) {
                    close();
                    getTerminator().terminate();
                }
            }
        }

        @Override
        public void close() throws XPathException {
            // The result is written only if no error was recorded; it goes to the next outputter,
            // which is then closed.
            if (!hasFailed()) {
                Sequence value = fold.result();
                Outputter out = getNextOutputter();
                processItems(value.iterate(), out);
                out.close();
            }
        }
    }
}
