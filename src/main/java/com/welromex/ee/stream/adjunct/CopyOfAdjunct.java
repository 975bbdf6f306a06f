package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming support for xsl:copy-of: each selected node is copied as its events arrive, and the
 * copy is passed on when the node ends.
 */
public class CopyOfAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * The watch selects the nodes of the select expression, if it can be made into a pattern;
     * otherwise null is returned.
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) {
        final CopyOf copyOf = (CopyOf) getExpression();
        // No failure list is passed. When no pattern can be made, the caller simply gets no watch
        // maker.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(copyOf.getSelect(), getConfiguration(), null);
        if (selection == null) {
            return null;
        }
        return (watchManager, out, context) -> {
            // The watch's action is cast to CopyOfFeed so that it gets the same settings as a feed
            // from makeItemFeed.
            Trigger watch = CopyOfFeed.getWatch(out, selection, watchManager, context);
            configure((CopyOfFeed) watch.getAction());
            return watch;
        };
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        CopyOfFeed feed = new CopyOfFeed(watchManager, out, context);
        configure(feed);
        return feed;
    }

    /**
     * Both routes take copy-namespaces and validation from the instruction, so the copies are the
     * same whichever route is used.
     */
    private void configure(CopyOfFeed feed) {
        CopyOf copyOf = (CopyOf) getExpression();
        feed.setCopyNamespaces(copyOf.isCopyNamespaces());
        feed.setValidationOptions(copyOf.getValidationAction(), copyOf.getSchemaType());
    }
}
