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
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;

/**
 * Support for streaming of the outermost() function
 * @saxon.provider
 *  Provider of the <code>outermost()</code> function (streaming version)
 */
public class OutermostStreamer extends FilteringAdjunct implements FeedMaker {



    @Override
    public PostureAndSweep computeStreamability (ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        final PostureAndSweep ps = super.computeStreamability(contextInfo, reasons);
        // A CRAWLING posture is reported as STRIDING: only outermost nodes are selected,
        // so the selected nodes never contain one another.
        if (ps.getPosture() == Posture.CRAWLING) {
            return new PostureAndSweep(Posture.STRIDING, ps.getSweep());
        } else {
            return ps;
        }

    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException {
        return new OutermostFilter();
    }

    /**
     * Keeps only the most recent accepted node, which works because items arrive in document
     * order, so any descendant of an accepted node follows it directly.
     */
    private static class OutermostFilter implements FilteringFeed.Filter {

        private NodeInfo previous = null;

        public OutermostFilter() {
        }

        @Override
        public int matches(Item item, int position) {
            // An item that is the previous accepted node or lies inside it is rejected; a null
            // previous means nothing has been accepted yet.
            if (previous != null && Navigator.isAncestorOrSelf(previous, (NodeInfo)item)) {
                return 0;
            }
            // Only accepted nodes become the reference for later items, so descendants of a
            // rejected node are compared with its accepted ancestor.
            previous = (NodeInfo)item;
            return 1;
        }
    }


}
