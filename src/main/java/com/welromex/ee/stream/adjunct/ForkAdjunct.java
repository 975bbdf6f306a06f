package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming support for xsl:fork. Unlike other instructions, xsl:fork allows any number of its
 * prongs to consume the stream, since they all read it together; each prong must deliver a
 * grounded result. The fork is grounded, and its sweep is the widest sweep of its prongs.
 *
 * <p>At run-time each consuming prong gets a watch of its own, all of them reading the same input;
 * the output of each prong is buffered, and the buffers are written in the order of the prongs
 * once the input has been read.</p>
 */
public class ForkAdjunct extends StreamingAdjunct {

    /**
     * Element i is the inversion of prong i, or null when that prong is not consuming. It is built
     * once and reused.
     */
    private Inversion[] prongInversions;

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // The sweep starts at motionless and widens with each prong. With no prongs, the fork is
        // grounded and motionless.
        Sweep sweep = Sweep.MOTIONLESS;
        for (Operand o : getExpression().operands()) {
            PostureAndSweep ps = Streamability.getStreamability(o.getChildExpression(), contextInfo, reasons);
            // One prong that is not grounded, or is free-ranging, makes the whole fork
            // non-streamable. No later prong is examined.
            if (ps.getSweep() == Sweep.FREE_RANGING || ps.getPosture() != Posture.GROUNDED) {
                if (reasons != null) {
                    reasons.add("Each prong of xsl:fork must be grounded and not free-ranging: {"
                            + o.getChildExpression().toShortString() + "} is " + ps);
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            sweep = Sweep.wider(sweep, ps.getSweep());
        }
        return new PostureAndSweep(Posture.GROUNDED, sweep);
    }

    private List<Expression> getProngs() {
        List<Expression> prongs = new ArrayList<>();
        for (Operand o : getExpression().operands()) {
            prongs.add(o.getChildExpression());
        }
        return prongs;
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        List<Expression> prongs = getProngs();
        // Built on the first call only. The inversions keep the forGrouping value of that first
        // call.
        if (prongInversions == null) {
            prongInversions = new Inversion[prongs.size()];
            for (int i = 0; i < prongs.size(); i++) {
                // Only consuming prongs are inverted. The others stay null and are evaluated
                // directly when the feed opens.
                if (Streamability.getSweep(prongs.get(i)) == Sweep.CONSUMING) {
                    prongInversions[i] = Inversion.invertExpression(prongs.get(i), forGrouping);
                }
            }
        }
        // The forking feed does its work in open and close; the consuming prongs are driven by
        // their own watches, not by this trigger.
        return (watchManager, out, context) -> new Trigger(AnchorPattern.getInstance(),
                new ForkingFeed(getExpression(), out, context, watchManager, prongs), context);
    }

    /**
     * Starts a watch for each consuming prong when opened, and evaluates the other prongs at once;
     * when closed, ends the watches and writes the output of the prongs in order.
     */
    private class ForkingFeed extends ItemFeed {

        private final WatchManager watchManager;
        private final List<Expression> prongs;
        private List<FeedToEventBuffer> buffers;
        private List<Watch> watches;

        ForkingFeed(Expression exp, ItemFeed result, XPathContext context, WatchManager watchManager, List<Expression> prongs) {
            super(exp, result, context);
            this.watchManager = watchManager;
            this.prongs = prongs;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // New lists on each open, so a reopened feed starts with no buffers or watches.
            buffers = new ArrayList<>();
            watches = new ArrayList<>();
            for (int i = 0; i < prongs.size(); i++) {
                // Opening and closing of the buffer is governed by this feed.
                FeedToEventBuffer buffer = new FeedToEventBuffer(getNextOutputter(), this, getContext()) {
                    @Override
                    public void open(Terminator terminator) {
                    }

                    @Override
                    public void close() {
                    }
                };
                buffers.add(buffer);
                if (prongInversions[i] != null) {
                    Watch watch = prongInversions[i].getWatch(watchManager, buffer, getContext());
                    // A prong that needs no more input must not stop the reading of the input
                    // by the other prongs: its terminator does nothing, and the prong ignores
                    // whatever still arrives.
                    watch.open(new Terminator() {
                        @Override
                        public void terminate() {
                        }
                    });
                    watchManager.addWatch(watch, false);
                    watches.add(watch);
                } else {
                    try {
                        prongs.get(i).process(buffer, getContext());
                    } catch (XPathException e) {
                        // The error goes to dynamicError instead of propagating, so the remaining
                        // prongs are still set up.
                        dynamicError(e);
                    }
                }
            }
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
            // No receiver is returned: selected nodes reach the prongs through their own watches.
            return null;
        }

        @Override
        public void endSelectedParentNode(Location locationId) {
        }

        /**
         * Items reach the prongs through their own watches, not through this feed.
         */
        @Override
        public void append(Item item) {
        }

        @Override
        public void close() throws XPathException {
            // Watches are closed and removed even after a failure, so none stays registered with
            // the watch manager.
            for (Watch watch : watches) {
                watch.close();
                watchManager.removeWatch(watch);
            }
            // After a failure, no buffered output is written and the result feed is not closed
            // here.
            if (!hasFailed()) {
                // Buffers are replayed in prong order, whatever order the prongs finished in.
                for (FeedToEventBuffer buffer : buffers) {
                    buffer.replay(getNextOutputter());
                }
                super.close();
            }
        }
    }
}
