package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;

/**
 * Streaming support for a CardinalityChecker: the items are passed on as they arrive, and are
 * counted; a dynamic error is reported as soon as there are too many, or at the end if there are
 * too few.
 */
public class CardinalityCheckerAdjunct extends TransmissionAdjunct {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) {
        final CardinalityChecker checker = (CardinalityChecker) getExpression();
        final int required = checker.getRequiredCardinality();
        return new ItemFeed(checker, out, context) {
            private int count;

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
                // Reset on open, so a feed that is opened again starts counting from zero.
                count = 0;
            }

            private boolean counted() throws XPathException {
                // The error is raised as the second item arrives, not at the end, and only once,
                // since later counts pass two. After a failure, false is returned, so nothing more
                // is passed on.
                if (++count == 2 && !Cardinality.allowsMany(required)) {
                    fail("A sequence of more than one item is not allowed as the ");
                }
                return !hasFailed();
            }

            private void fail(String message) throws XPathException {
                // The message prefix is completed by the role locator's message and takes its
                // error code.
                dynamicError(new XPathException(message + checker.getRoleLocator().getMessage(),
                        checker.getRoleLocator().getErrorCode(), checker.getLocation()));
            }

            @Override
            public void append(Item item) throws XPathException {
                if (counted()) {
                    super.append(item);
                }
            }

            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                // A selected node counts as one item. After a failure, null is returned, so its
                // content is not received.
                return counted() ? super.startSelectedParentNode(node, locationId) : null;
            }

            @Override
            public void close() throws XPathException {
                // The empty check waits for close, since only then is it certain that no item will
                // come.
                if (count == 0 && !Cardinality.allowsZero(required) && !hasFailed()) {
                    fail("An empty sequence is not allowed as the ");
                }
                // After a failure the end of the sequence is not passed on.
                if (!hasFailed()) {
                    super.close();
                }
            }
        };
    }
}
