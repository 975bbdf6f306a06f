/*
 * Implements parallel grouping. Each selected node's grouping key is computed in its own
 * population context, and the node is filed under collation-aware match keys. Each group owns a
 * major body context with a ManualGroupIterator, an event buffer and, when the body consumes its
 * input, a feed built from the inversion's watch. A node whose non-composite key has several
 * distinct values joins several groups, and a ForkingFeed then sends its events to each of them.
 * close() ends every group's watches and feed, then replays the group buffers in the order the
 * groups were first seen.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.adjunct.FeedToEventBuffer;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoCloseFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TeeOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.AtomicValue;

/**
 * Represents xsl:for-each-group strategy=parallel-selection
 */
public class ForEachGroupParallelAction extends ForEachAction {

    /**
     * Maps a list of match keys to its group. For a non-composite key the list holds one key; for
     * a composite key it holds all of them. Lists are compared element by element.
     */
    private HashMap<List<AtomicMatchKey>, GroupInfo> groups = new HashMap<>();
    /**
     * Holds the groups in creation order, which close() uses for output order.
     */
    private List<GroupInfo> groupList = new ArrayList<>();
    /**
     * Numbers groups 1, 2, 3… in the order they first appear.
     */
    private int groupSequence = 1;
    private XPathContext populationContext;
    private StringCollator collator;
    private int implicitTimezone;
    /**
     * Set from the end of startSelectedParentNode until endSelectedParentNode, when the body
     * consumes its input. While it is set, getGroupingKey refuses a nested selection.
     */
    private ItemFeed currentItemFeed;
    private boolean compositeKeys;
    /**
     * Holds the node most recently started. The filters of all groups read it when they are
     * called, so their patterns test against the anchor that is open now.
     */
    private NodeInfo anchorNode;

    /**
     * Per-group state. The buffer collects the group's output until close(). The feed is set only
     * for a consuming body. watchList holds the watches captured while the group was first set up.
     */
    private static class GroupInfo {
        public XPathContext bodyContext;
        public ItemFeed feed;
        public FeedToEventBuffer outputter;
        public List<Watch> watchList;
        public WatchManager.GroupingScope scope;
    }

    /**
     * Grouping keys are evaluated in a separate minor context so that keying does not move the
     * body context's position. The collation, implicit timezone and composite flag are read once.
     */
    public ForEachGroupParallelAction(WatchManager watchManager, ForEachGroup expression, ItemFeed result, XPathContext context) {
        super(watchManager, expression, result, context);
        populationContext = context.newMinorContext();
        collator = expression.getCollation();
        implicitTimezone = context.getImplicitTimezone();
        compositeKeys = expression.isComposite();
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        // This must run before the first item, because getGroupingKey casts this context's current
        // iterator.
        super.open(terminator);
        populationContext.setCurrentIterator(new ManualIterator());
    }

    /**
     *
     * @param node item for which grouping keys are required
     * @param comparisonKey   list to be populated with the grouping key(s), using the atomic match keys of the used collation
     * @return the grouping key(s) themselves
     * @throws XPathException
     */
    private AtomicArray getGroupingKey(Item node, List<AtomicMatchKey> comparisonKey) throws XPathException {
        if (currentItemFeed != null) {
            throw new XPathException("xsl:for-each-group can't handle overlapping (crawling) nodes");
        }
        // Advancing the population iterator makes the node the context item, and position() counts
        // each node keyed.
        ManualIterator popIter = (ManualIterator) populationContext.getCurrentIterator();
        popIter.setContextItem(node);
        popIter.incrementPosition();

        Expression groupingKey = ((ForEachGroup) getExpression()).getGroupingKey();
        SequenceIterator iter = groupingKey.iterate(populationContext);
        AtomicArray key = new AtomicArray(iter);
        // Each value becomes a comparable key under the collator and timezone, so values that the
        // collation treats as equal give equal keys and share a group.
        for (AtomicValue val : key) {
            comparisonKey.add(val.getXPathComparable(false, collator, implicitTimezone));
        }
        return key;
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        List<AtomicMatchKey> comparisonKey = new ArrayList<>();
        AtomicArray key = getGroupingKey(node, comparisonKey);
        anchorNode = node;

        List<AtomicValue> distinctKeys = null; // keyed by k after transformation
        List<List<AtomicMatchKey>> separateKeys;
        // Example: a non-composite key ("x","y","x") gives separateKeys [[x],[y]] and distinctKeys
        // [x,y]. k follows the original positions, so itemAt picks each value's first occurrence.
        // A composite key keeps [x,y,x] as one key.
        if (compositeKeys) {
            separateKeys = new ArrayList<>(1);
            separateKeys.add(comparisonKey);
        } else {
            // get the grouping key value(s)
            separateKeys = new ArrayList<>(comparisonKey.size());
            distinctKeys = new ArrayList<>();
            // construct a separate key for each possible value, eliminating duplicates where an item belongs to
            // the same group more than once.
            Set<AtomicMatchKey> duplicates = new HashSet<>(separateKeys.size());
            int k = 0;
            for (AtomicMatchKey oneKey : comparisonKey) {
                if (duplicates.add(oneKey)) {
                    List<AtomicMatchKey> singleKey = new ArrayList<>(1);
                    singleKey.add(oneKey);
                    separateKeys.add(singleKey);
                    distinctKeys.add(key.itemAt(k));
                }
                k++;
            }
        }

        Receiver result = null;
        List<ItemFeed> groupFeeds = new ArrayList<>();
        int k = 0;

        for (List<AtomicMatchKey> groupingKey : separateKeys) {
            // A composite key uses the whole array as the group's current key. Otherwise the one
            // value matched to this list by k is used.
            AtomicSequence actualKey = compositeKeys ? key : distinctKeys.get(k++);
            GroupInfo gp = groups.get(groupingKey);
            boolean newGroup = gp == null;
            // A scope is opened for each group, so watches created while the group is set up are
            // captured. They are kept as the group's watchList on first sight, and capturing stops
            // before the next group.
            WatchManager.GroupingScope scope = getWatchManager().startGroupingScope();
            getWatchManager().startCapturingGroupingWatches(scope);
            // For an existing group, the node is added to the current group so that
            // current-group() in its body includes it.
            if (newGroup) {
                gp = makeNewGroup(node, groupingKey, actualKey);
            } else {
                ((ManualGroupIterator) gp.bodyContext.getCurrentGroupIterator()).appendToCurrentGroup(node);
            }
            gp.scope = scope;
            if (isActionConsuming()) {

                // On first sight, a watch is built from the inversion that writes into the group's
                // event buffer. Its action feed becomes the group's feed.
                if (newGroup) {
                    ItemFeed toOutputter = gp.outputter;
                    ItemFeed thisFeed = new NoOpenOrCloseFeed(toOutputter, gp.bodyContext);
                    Trigger watch = getInversion().getWatch(getWatchManager(), thisFeed, gp.bodyContext);
                    Pattern pattern = watch.getSelection();
                    ItemFeed actionFeed = watch.getAction();
                    // With an anchor pattern, the action feed takes the node directly. For any
                    // other pattern, the feed passes on only items that match beneath anchorNode,
                    // with the filter giving 1 for a match and 0 otherwise.
                    if (pattern instanceof AnchorPattern) {
                        gp.feed = actionFeed;
                        gp.feed.open(getTerminator());
                    } else {
                        FilteringFeed.Filter filter = new FilteringFeed.Filter() {
                            @Override
                            public int matches(Item item, int position) throws XPathException {
                                return pattern.matchesBeneathAnchor((NodeInfo) item, anchorNode, bodyContext) ? 1 : 0;
                            }
                        };
                        gp.feed = new FilteringFeed(actionFeed, getContext(), filter);
                        if (pattern instanceof AncestorQualifiedPattern) {
                            // actual selection is the outermost element, and child elements are captured at lower priority
                            // flush it, but don't close it, until we're finished with this group
                            getWatchManager().addWatch(watch, true);
                            gp.feed = new NoCloseFeed(gp.feed, getContext());
                        }
                    }
                } else {
                    // The watches captured when the group was first seen are re-anchored to this
                    // node, so they match within its subtree.
                    if (gp.watchList != null) {
                        for (Watch w : gp.watchList) {
                            w.setAnchorNode(node);
                        }
                    }
                }
                // Collecting the feeds lets the node reach every group it belongs to.
                groupFeeds.add(gp.feed);
            } else {
                // processing in the body is non-streamable; evaluate the body when the group is first seen,
                // writing to a buffer that is replayed on close
                if (newGroup) {
                    Expression action = ((ForEachGroup)getExpression()).getActionExpression();
                    FeedToEventBuffer out = gp.outputter;
                    action.process(out, gp.bodyContext);
                }
            }
            if (newGroup) {
                gp.watchList = gp.scope.watches;
            }
            getWatchManager().stopCapturingGroupingWatches(scope);
        }

        // With a non-consuming body no feeds are collected, so the result stays null. Several
        // feeds are combined so that one receiver serves them all.
        if (!groupFeeds.isEmpty()) {
            if (groupFeeds.size() == 1) {
                currentItemFeed = groupFeeds.get(0);
                result = currentItemFeed.startSelectedParentNode(node, locationId);
            } else {
                currentItemFeed = new ForkingFeed(groupFeeds, getResult(), getContext());
                result = currentItemFeed.startSelectedParentNode(node, locationId);
            }
        }

        return result;
    }

    /**
     * The cast requires this action's context to be a minor context. The ManualGroupIterator acts
     * as both the current iterator and the group iterator, so the body can read current-group()
     * and current-grouping-key(). The group is registered in both the map and the creation-order
     * list.
     */
    private GroupInfo makeNewGroup(Item node, List<AtomicMatchKey> comparisonKey, AtomicSequence key) {
        GroupInfo gp;
        gp = new GroupInfo();
        gp.outputter = new FeedToEventBuffer(getNextOutputter(), this, getContext());
        gp.outputter.setPipelineConfiguration(getPipelineConfiguration());
        XPathContextMajor bodyContext = XPathContextMajor.newThreadContext((XPathContextMinor) getContext());
        ManualGroupIterator mgi = new ManualGroupIterator(node, groupSequence++);
        mgi.setCurrentGroupingKey(key);
        mgi.startNewCurrentGroup(node);
        bodyContext.setCurrentIterator(mgi);
        bodyContext.setCurrentGroupIterator(mgi);
        gp.bodyContext = bodyContext;
        groups.put(comparisonKey, gp);
        groupList.add(gp);
        return gp;
    }

    @Override
    public void append(Item node) throws XPathException {
        List<AtomicMatchKey> comparisonKey = new ArrayList<>();
        AtomicArray key = getGroupingKey(node, comparisonKey);

        List<AtomicValue> distinctKeys = null;
        List<List<AtomicMatchKey>> separateKeys;
        if (compositeKeys) {
            separateKeys = new ArrayList<>(1);
            separateKeys.add(comparisonKey);
        } else {
            separateKeys = new ArrayList<>(comparisonKey.size());
            distinctKeys = new ArrayList<>();
            Set<AtomicMatchKey> duplicates = new HashSet<>(separateKeys.size());
            int k = 0;
            for (AtomicMatchKey oneKey : comparisonKey) {
                if (duplicates.add(oneKey)) {
                    List<AtomicMatchKey> singleKey = new ArrayList<>(1);
                    singleKey.add(oneKey);
                    separateKeys.add(singleKey);
                    distinctKeys.add(key.itemAt(k));
                }
                k++;
            }
        }

        int k = 0;
        for (List<AtomicMatchKey> groupingKey : separateKeys) {
            AtomicSequence actualKey = compositeKeys ? key : distinctKeys.get(k++);
            GroupInfo gp = groups.get(groupingKey);
            boolean newGroup = gp == null;
            if (newGroup) {
                gp = makeNewGroup(node, groupingKey, actualKey);
            }
            if (isActionConsuming()) {
                // A new group's feed is opened directly on the watch's action, with no pattern
                // filtering. Each node is then appended to the feed of every group it belongs to.
                if (newGroup) {
                    ItemFeed thisFeed = new NoOpenOrCloseFeed(gp.outputter, gp.bodyContext);
                    Trigger watch = getInversion().getWatch(getWatchManager(), thisFeed, gp.bodyContext);
                    gp.feed = watch.getAction();
                    gp.feed.open(getTerminator());
                }
                gp.feed.append(node);
            } else {
                // non-streamable body: evaluate it once, when the group is first seen
                if (newGroup) {
                    Expression action = ((ForEachGroup)getExpression()).getActionExpression();
                    SequenceIterator bodyIter = action.iterate(gp.bodyContext);
                    bodyIter.forEachOrFail(getResult()::append);
                }
            }

        }
    }


    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // Ends the group feed or feeds started for the node, and clears currentItemFeed so the
        // next selected node can be keyed.
        if (isActionConsuming() && currentItemFeed != null) {
            currentItemFeed.endSelectedParentNode(locationId);
            currentItemFeed = null;
        }
    }

    @Override
    public void close() throws XPathException {
        // Groups are finished in creation order: captured watches first, then the feed, then the
        // replay of the buffer. Output therefore appears grouped, in order of first appearance,
        // after all input has been seen.
        for (GroupInfo gp : groupList) {
            if (gp.watchList != null) {
                for (Watch w : gp.watchList) {
                    w.close();
                }
            }
            if (gp.feed != null) {
                gp.feed.close();
            }
            FeedToEventBuffer out = gp.outputter;
            out.replay(getNextOutputter());
        }
        super.close();
    }

    /**
     * Sends every feed call to each prong in list order, so one node can drive several groups at
     * once.
     */
    private static class ForkingFeed extends ItemFeed {

        private List<ItemFeed> prongs;

        public ForkingFeed(List<ItemFeed> prongs, ItemFeed result, XPathContext context) {
            super(result, context);
            this.prongs = prongs;
        }

        @Override
        public void close() throws XPathException {
            for (ItemFeed prong : prongs) {
                prong.close();
            }
        }

        @Override
        public PipelineConfiguration getPipelineConfiguration() {
            return null;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            for (ItemFeed prong : prongs) {
                prong.open(terminator);
            }
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            Receiver result = null;
            for (ItemFeed prong : prongs) {
                Receiver r = prong.startSelectedParentNode(node, locationId);
                if (r != null) {
                    // The receivers the prongs return are chained through TeeOutputter, so events
                    // reach every prong that returned one. With one receiver, that receiver is
                    // returned unwrapped; with none, the result is null.
                    result = result == null ? r : new TeeOutputter(result, r);
                }
            }
            return result;
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            for (ItemFeed prong : prongs) {
                prong.endSelectedParentNode(locationId);
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            for (ItemFeed prong : prongs) {
                prong.append(item);
            }
        }
    }
}
