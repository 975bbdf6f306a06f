package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.TypedValueFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming support for an Atomizer, for example data(item/price) where the items are streamed:
 * each selected node is replaced by its typed value once its content has arrived.
 */
public class AtomizerAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * The watch selects the nodes of the base expression, if it can be made into a pattern;
     * otherwise null is returned and the atomizer is fed by the adjunct of its base expression.
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) {
        // No failure list is passed. Here a missing pattern is not an error, only a signal to fall
        // back to the base expression's adjunct.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(
                ((Atomizer) getExpression()).getBaseExpression(), getConfiguration(), null);
        if (selection != null) {
            return (watchManager, out, context) -> {
                // The watch fires on each matching node and hands it to a typed-value feed, which
                // atomizes it.
                Trigger watch = new Trigger(selection, new TypedValueFeed(out, context), context);
                watch.setPipelineConfiguration(watchManager.getPipelineConfiguration());
                return watch;
            };
        }
        return null;
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Used in the fallback, where the adjunct of the base expression delivers the nodes.
        return new TypedValueFeed(out, context);
    }
}
