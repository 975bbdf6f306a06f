/*
 * Streams xsl:on-non-empty through a feed that writes its events into a tentative-content buffer
 * owned by the next outputter. That outputter must be a
 * ConditionalBlockAdjunct.ConditionalBlockFeed, or the casts fail with ClassCastException. When
 * the feed is closed, that block feed emits the buffer only if it is not empty.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * This adjunct implements streaming of the xsl:on-non-empty instruction.
 */
public class OnNonEmptyAdjunct extends TransmissionAdjunct {


    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, final ItemFeed out, XPathContext context) throws XPathException {
        final ItemFeed tentativeContentFeed = new FeedToEventBuffer(out, out, context) {

            {
                // The instance initializer runs after the superclass constructor, so the next
                // outputter is already set and its buffer can be taken.
                setBuffer(((ConditionalBlockAdjunct.ConditionalBlockFeed) getNextOutputter()).getTentativeContent());
            }

                @Override
                public void open(Terminator terminator) throws XPathException {
                    super.open(terminator);
                }

            // Flushing must come before the next outputter is closed, or the buffered content
            // would be written after that outputter has closed.
            @Override
            public void close() throws XPathException {
                ((ConditionalBlockAdjunct.ConditionalBlockFeed)getNextOutputter()).flushIfNonEmpty();
                getNextOutputter().close();
            }
        };
        return tentativeContentFeed;
    }
}
