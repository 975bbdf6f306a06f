package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.AtomicItemFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.value.AtomicValue;

/**
 * Streaming support for an AtomicSequenceConverter: each atomic value is converted to the
 * required type as it arrives.
 */
public class AtomicSequenceConverterAdjunct extends StreamingAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        final AtomicSequenceConverter exp = (AtomicSequenceConverter) getExpression();
        return new AtomicItemFeed(exp, out, context) {
            @Override
            public void append(Item item) throws XPathException {
                // After a dynamic error, later items are dropped rather than converted.
                if (hasFailed()) {
                    return;
                }
                try {
                    // With no converter ready, the conversion to the item type is found at run
                    // time from the configuration's conversion rules.
                    Converter converter = exp.getConverter();
                    AtomicValue value = converter != null
                            ? converter.convert((AtomicValue) item).asAtomic()
                            : Converter.convert((AtomicValue) item, (AtomicType) exp.getItemType(),
                                                getContext().getConfiguration().getConversionRules());
                    getNextOutputter().append(value);
                } catch (XPathException e) {
                    // The error is reported through the feed rather than thrown, and carries the
                    // converter's location if it has none of its own.
                    e.maybeSetLocation(exp.getLocation());
                    dynamicError(e);
                }
            }
        };
    }
}
