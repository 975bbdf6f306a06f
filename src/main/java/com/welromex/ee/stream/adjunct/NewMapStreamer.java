/*
 * Streams the construction of one map from a sequence of maps. When the argument is a block of
 * map:entry calls, each entry is analysed on its own. Entries that consume the streamed input are
 * inverted into watches, and the maps they produce are merged into a shared result as they arrive.
 * Motionless entries are evaluated once, at open. The result map is emitted on close. The
 * item-based feed instead merges each map appended to it. Both feeds report a repeated key as
 * XTDE3365.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;

/**
 * Streamer for a function that constructs a map from a sequence of maps
 */
public class NewMapStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * The result is grounded, with the widest sweep among the entries. For example, one motionless
     * entry and one consuming entry give grounded and consuming. Any roaming or free-ranging entry
     * makes the whole call roaming and free-ranging. The outcome is also stored on the block
     * itself.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        SystemFunctionCall exp = (SystemFunctionCall) getExpression();
        Expression block = exp.getArg(0);
        // Only a block whose every child is a map:entry call gets per-entry analysis; anything
        // else falls back to the general rules.
        if (!(block instanceof Block)) {
            return super.computeStreamability(contextInfo, reasons);
        }
        Operand[] children = ((Block)block).getOperanda();
        // An empty block builds an empty map without reading any input.
        if (children.length == 0) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        Sweep sweep = Sweep.MOTIONLESS;
        for (Operand o : children) {
            Expression e = o.getChildExpression();
            if (!e.isCallOn(MapFunctionSet.MapEntry.class)) {
                return super.computeStreamability(contextInfo, reasons);
            }
            PostureAndSweep ps = Streamability.getStreamability(e, contextInfo, reasons);
            if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                Streamability.setPostureAndSweep(block, PostureAndSweep.ROAMING_AND_FREE_RANGING);
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            sweep = Sweep.wider(sweep, ps.getSweep());
        }
        PostureAndSweep ps = new PostureAndSweep(Posture.GROUNDED, sweep);
        Streamability.setPostureAndSweep(block, ps);
        return ps;
    }

    /**
     * Casts argument 0 to Block without checking, so this is reached only after getWatchMaker has
     * confirmed a block, or from the forking feed that method creates.
     */
    private Operand[] getChildren() {
        SystemFunctionCall exp = (SystemFunctionCall) getExpression();
        Expression arg = exp.getArg(0);
        return ((Block)arg).getOperanda();
    }

    /**
     * Holds one inversion per child, indexed like getChildren(), with null for children that do
     * not consume. The array is built on the first getWatchMaker call and then reused, so the
     * forGrouping flag of that first call applies to all later uses.
     */
    private Inversion[] actionInversions;

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        SystemFunctionCall exp = (SystemFunctionCall) getExpression();
        Expression block = exp.getArg(0);
        if (!(block instanceof Block)) {
            return super.getWatchMaker(forGrouping);
        }
        Operand[] actions = getChildren();
        if (actionInversions == null) {
            actionInversions = new Inversion[actions.length];
            for (int i=0; i<actions.length; i++) {
                Expression action = actions[i].getChildExpression();
                if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                    actionInversions[i] = Inversion.invertExpression(action, forGrouping);
                } else {
                    actionInversions[i] = null;
                }
            }
        }

        // Each watch made pairs the anchor pattern with a new NewMapForkingFeed bound to the
        // caller's watch manager.
        return (watchManager, out, context) -> new Trigger(AnchorPattern.getInstance(),
                new NewMapForkingFeed(getExpression(), out, context, watchManager), context);

    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new NewMapSimpleFeed(getExpression(), out, context);
    }

    /**
     * Receives no items directly. Its entries come from the watches registered in open and from
     * the motionless entries evaluated there.
     */
    private class NewMapForkingFeed extends ItemFeed {

        private WatchManager watchManager;
        /**
         * Reassigned on every addition, because addEntry's result is the map that is kept.
         */
        private HashTrieMap resultMap;

        NewMapForkingFeed(Expression exp, ItemFeed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.watchManager = watchManager;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            resultMap = new HashTrieMap();

            Operand[] actions = getChildren();
            for (int i=0; i<actions.length; i++) {
                Expression action = actions[i].getChildExpression();
                if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                    // Per-entry sink for a consuming entry's output. Its open and close do
                    // nothing, since the outer feed manages the lifecycle. Each map appended is
                    // merged into resultMap. A failure is recorded on the outer feed, so that
                    // feed's close emits no map.
                    ItemFeed feed = new ItemFeed(getResult(), getContext()) {
                        @Override
                        public void open(Terminator terminator) { }

                        @Override
                        public void append(Item item) throws XPathException {
                            for (KeyValuePair pair : ((MapItem) item).keyValuePairs()) {
                                if (resultMap.get(pair.key) != null) {
                                    XPathException err = new XPathException("Duplicate key value in map: " +
                                            Err.depict(pair.key), "XTDE3365");
                                    dynamicError(err);
                                } else {
                                    resultMap = resultMap.addEntry(pair.key, pair.value);
                                }
                            }
                        }

                        @Override
                        public void close() { }

                        @Override
                        public void setHasFailed() {
                            NewMapForkingFeed.this.setHasFailed();
                        }

                    };

                    // Registering the inverted entry's watch routes that entry's output into the
                    // sink built above.
                    watchManager.addWatch(actionInversions[i].getWatch(watchManager, feed, getContext()), true);

                } else {
                    // A non-consuming entry is evaluated right away in open, without waiting for
                    // streamed input.
                    MapItem sm = (MapItem) action.evaluateItem(getContext());
                    for (KeyValuePair pair : sm.keyValuePairs()) {
                        // A key already present, from either kind of entry, raises XTDE3365 and is
                        // not added, so the earlier value stays.
                        if (resultMap.get(pair.key) != null) {
                            XPathException err = new XPathException("Duplicate key value in map: " +
                                    Err.depict(pair.key), "XTDE3365");
                            dynamicError(err);
                        } else {
                            resultMap = resultMap.addEntry(pair.key, pair.value);
                        }
                    }
                }
            }
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Returns null instead of a receiver, because this feed takes no node content itself.
            return null;
        }

        @Override
        public void append(Item item) throws XPathException {
            // Items are never delivered to this feed directly, so any append is rejected.
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() throws XPathException {
            // On failure, no map is emitted and the next feed is not closed. resultMap is dropped
            // either way, so open must run again before the feed is reused.
            if (!hasFailed()) {
                Outputter out = getNextOutputter();
                out.append(resultMap);
                out.close();
            }
            resultMap = null;
        }
    }

    /**
     * Item-based variant: every appended item must be a map, and the entries of all of them are
     * merged into one result.
     */
    private class NewMapSimpleFeed extends ItemFeed {

        HashTrieMap resultMap;

        NewMapSimpleFeed(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            resultMap = new HashTrieMap();
        }

        @Override
        public void append(Item item) throws XPathException {
            if (item instanceof MapItem) {
                for (KeyValuePair pair : ((MapItem) item).keyValuePairs()) {
                    // The flag from initialPut is taken to mean the key already existed, and that
                    // case is reported as XTDE3365.
                    boolean existing = resultMap.initialPut(pair.key, pair.value);
                    if (existing) {
                        XPathException err = new XPathException("Duplicate key value in map: " +
                                Err.depict(pair.key), "XTDE3365");
                        dynamicError(err);
                    }
                }
            } else {
                // A non-map item is reported as type error XPTY0004, and its content is not
                // merged.
                XPathException err = new XPathException("Argument to map constructor contains an item that is not a map", "XPTY0004");
                err.setIsTypeError(true);
                dynamicError(err);
            }
        }

        @Override
        public void close() throws XPathException {
            if (!hasFailed()) {
                Outputter out = getNextOutputter();
                out.append(resultMap);
                out.close();
            }
            resultMap = null;
        }
    }

}
