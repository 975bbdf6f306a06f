/*
 * Streams a singleton atomizer such as data(price) by turning its base expression into a streaming
 * pattern. Each watch pairs that pattern with a TypedValueFeed, which sends the atomized value of
 * matching nodes to the output feed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.TypedValueFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;

/**
 * Adjunct for streaming of a singleton atomizer, in other words an instruction
 * such as data(price) when price is streamable
 */
public class SingletonAtomizerAdjunct extends StreamingAdjunct {


    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) {
        final Expression select = ((SingletonAtomizer) getExpression()).getBaseExpression();
        final Pattern selection =
                StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        // Null is returned when the base expression cannot be expressed as a streaming pattern, so
        // callers must handle the no-watch case.
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) {
                    TypedValueFeed action = new TypedValueFeed(out, context);
                    Trigger watch = new Trigger(selection, action, context);
                    // The trigger takes its pipeline configuration from the watch manager that
                    // will run it.
                    watch.setPipelineConfiguration(watchManager.getPipelineConfiguration());
                    return watch;
                }
            };
        } else {
            return null;
        }
    }
}
