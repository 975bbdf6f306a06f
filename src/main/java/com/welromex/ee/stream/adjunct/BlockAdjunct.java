/*
 * Streams a Block of instructions around the operand whose index is held in consumingArg. Operands
 * before that index are evaluated when the feed opens. Items of the streamed operand then arrive
 * through append and go straight to the next outputter. Operands after it are evaluated at close,
 * before the outputter is closed. Both getWatchMaker and makeItemFeed recompute the index before
 * they use it.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming run-time support for a Block (a sequence of instructions)
 */

public class BlockAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Index of the consuming operand, starting at -1. With -1, open writes nothing and close
     * evaluates every operand from index 0.
     */
    private int consumingArg = -1;

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // Recomputed before each use, with the current value passed back to findConsumingArg.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }

    private static class BlockFeed extends ItemFeed {

        int consumingArg;

        public BlockFeed(Block exp, int arg, ItemFeed result, XPathContext context) {
            super(exp, result, context);
            consumingArg = arg;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            Block block = (Block)getExpression();
            Outputter result = getNextOutputter();
            // Operands 0 to consumingArg-1 come before the streamed one, so their results are
            // written as soon as the feed opens. For example, with four operands and consumingArg
            // 1, operand 0 is written here.
            for (int i=0; i<consumingArg; i++) {
                Expression child = block.getOperanda()[i].getChildExpression();
                SequenceIterator iter = child.iterate(getContext());
                processItems(iter, result);
            }
        }

        @Override
        public void close() throws XPathException {
            Block block = (Block)getExpression();
            Outputter result = getNextOutputter();
            // Continuing that example, operands 2 and 3 are written here, after the streamed
            // operand has finished, and only then is the next outputter closed.
            for (int i=consumingArg+1; i<block.getOperanda().length; i++) {
                Expression child = block.getOperanda()[i].getChildExpression();
                SequenceIterator iter = child.iterate(getContext());
                processItems(iter, result);
            }
            result.close();
        }

        @Override
        public void append(Item item) throws XPathException {
            // Items of the streamed operand pass unchanged to the next outputter, between the
            // output of open and that of close.
            getNextOutputter().append(item);
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            return getResult().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResult().endSelectedParentNode(locationId);
        }
    }

    /**
     * Make an item feed that does the actual streaming work associated with this block
     *
     * @param watchManager   the dispatcher of streaming actions
     * @param out            the destination to receive the results, after streaming
     * @param context        the dynamic evaluation context
     * @return the constructed feed
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return new BlockFeed((Block)getExpression(), consumingArg, out, context);
    }
}
