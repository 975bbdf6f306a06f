/*
 * Streams codepoints-to-string. Each incoming integer is checked and added to a buffer as one
 * character, and close writes the whole buffer as one string, which is empty when no integers
 * arrived.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.function.IntPredicate;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

public class CodepointsToStringStreamer extends StreamingAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), out, context) {
            FastStringBuffer buffer = new FastStringBuffer(FastStringBuffer.C64);
            IntPredicate checker = getConfiguration().getValidCharacterChecker();

            @Override
            public void append(Item item) throws XPathException {
                if (!hasFailed()) {
                    long next = ((IntegerValue)item).longValue();
                    // Values below zero, above Integer.MAX_VALUE or rejected by the character
                    // checker of the configuration raise FOCH0001 through dynamicError instead of
                    // being appended.
                    if (next < 0 || next > Integer.MAX_VALUE || !checker.test((int)next)) {
                        dynamicError(new XPathException("Invalid XML character [x " + Integer.toHexString((int)next) + ']', "FOCH0001"));
                        return;
                    }
                    buffer.appendWideChar((int)((IntegerValue)item).longValue());
                }
            }

            @Override
            public void close() throws XPathException {
                if (!hasFailed()) {
                    getNextOutputter().append(new StringValue(buffer.toString()));
                    super.close();
                }
                // The buffer is cleared even after a failure, so no characters remain in it after
                // close.
                buffer.setLength(0);
            }
        };
    }
}
