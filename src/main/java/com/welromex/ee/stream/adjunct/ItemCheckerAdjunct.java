package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;

/**
 * Streaming support for an ItemChecker: each item (or selected streamed node) is checked against
 * the required item type as it arrives, and passed on if it matches; otherwise a dynamic error is
 * reported.
 */
public class ItemCheckerAdjunct extends TransmissionAdjunct {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) {
        final ItemChecker checker = (ItemChecker) getExpression();
        final TypeHierarchy th = context.getConfiguration().getTypeHierarchy();
        return new ItemFeed(checker, out, context) {

            private boolean check(Item item) throws XPathException {
                // The error is raised only once: after a failure, check returns false without
                // testing again.
                if (!hasFailed() && !checker.getRequiredType().matches(item, th)) {
                    dynamicError(new XPathException(
                            checker.getRoleLocator().composeErrorMessage(checker.getRequiredType(), UType.getUType(item)),
                            checker.getRoleLocator().getErrorCode(), checker.getLocation()));
                }
                // False after a mismatch or any earlier failure, so no item is passed on once an
                // error has occurred.
                return !hasFailed();
            }

            @Override
            public void append(Item item) throws XPathException {
                if (check(item)) {
                    super.append(item);
                }
            }

            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                // A node that fails the check returns null in place of the downstream receiver, so
                // its content is not forwarded.
                return check(node) ? super.startSelectedParentNode(node, locationId) : null;
            }
        };
    }
}
