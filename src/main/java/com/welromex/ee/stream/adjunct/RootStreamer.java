package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming support for the root() function. The root of a streamed node is its document node,
 * an ancestor that is still available, so the result is climbing and the call is motionless
 * beyond the motion of its argument.
 */
public class RootStreamer extends StreamingAdjunct implements FeedMaker {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        SystemFunctionCall call = (SystemFunctionCall) getExpression();
        // With no argument, root() takes the root of the context item, the same as "/".
        if (call.getArity() == 0) {
            return RootExpressionAdjunct.rootOfPosture(contextInfo.getContextItemPosture(), reasons);
        }
        PostureAndSweep arg = Streamability.getStreamability(call.getArg(0), contextInfo, reasons);
        // The root's posture follows from the argument's posture, while the argument's sweep is
        // kept: a striding, consuming argument gives climbing and consuming.
        PostureAndSweep root = RootExpressionAdjunct.rootOfPosture(arg.getPosture(), reasons);
        // When the postures agree, the argument's result is reused as it is.
        return root.getPosture() == arg.getPosture() ? arg : new PostureAndSweep(root.getPosture(), arg.getSweep());
    }

    /**
     * Each node of the argument is replaced by its root.
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), out, context) {
            @Override
            public void append(Item item) throws XPathException {
                // Each item is cast to NodeInfo, so the argument must deliver only nodes.
                getNextOutputter().append(((NodeInfo) item).getRoot());
            }

            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                // The root replaces the node, and returning null means the node's content is not
                // forwarded.
                getNextOutputter().append(node.getRoot());
                return null;
            }

            @Override
            public void endSelectedParentNode(Location locationId) {
            }
        };
    }
}
