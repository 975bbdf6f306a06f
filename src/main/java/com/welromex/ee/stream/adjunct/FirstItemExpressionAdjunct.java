/*
 * Streams an expression that keeps only the first item of its input, reusing the inherited
 * streamability rules with one posture adjustment. Its filter accepts the item at position one and
 * signals a stop for every later item.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class FirstItemExpressionAdjunct extends FilteringAdjunct implements FeedMaker {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        PostureAndSweep ps = super.computeStreamability(contextInfo, reasons);
        // A crawling posture from the inherited rules becomes striding because at most one item
        // survives; the sweep is kept, and other postures pass through unchanged.
        if (ps.getPosture() == Posture.CRAWLING) {
            return new PostureAndSweep(Posture.STRIDING, ps.getSweep());
        }
        return ps;
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException {
        return new FilteringFeed.Filter() {
            @Override
            public int matches(Item item, int position) {
                // accept the first item; reject any later one and stop
                return position == 1 ? 1 : 2;
            }
        };
    }
}
