package com.welromex.ee.stream;

import com.welromex.ee.stream.watch.MultiAccumulatorWatch;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Set;

import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.trans.XPathException;

/**
 * The accumulator registry of a package, with the ability to compute accumulator values over a
 * streamed document.
 */
public class AccumulatorRegistryEE extends AccumulatorRegistry {

    /**
     * Arrange for a set of accumulators to be computed as a streamed document is read
     *
     * @param wm           the watch manager handling the streamed document
     * @param accumulators the accumulators whose values are needed
     * @throws XPathException if an error occurs
     */
    public static void registerSelectedAccumulators(WatchManager wm, Set<? extends Accumulator> accumulators) throws XPathException {
        // An empty set registers no watch, so no accumulator is evaluated on the streamed events.
        if (!accumulators.isEmpty()) {
            wm.watchAccumulators(new MultiAccumulatorWatch(wm, accumulators));
        }
    }
}
