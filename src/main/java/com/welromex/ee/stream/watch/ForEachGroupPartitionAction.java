package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.adjunct.ForEachGroupAdjunct;
import com.welromex.ee.stream.adjunct.GroupAdjacentTester;
import com.welromex.ee.stream.adjunct.GroupBoundaryTester;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * The action of a streamed xsl:for-each-group using group-adjacent, group-starting-with or
 * group-ending-with: the selected items arrive in order, and each group is complete when the next
 * one starts, so groups are processed one at a time. A consuming body is evaluated in inverted
 * form as the members of the group stream past; any other body is evaluated when the group is
 * complete, over copies of its members.
 */
public class ForEachGroupPartitionAction extends ForEachAction {

    private XPathContext populationContext;
    private GroupBoundaryTester boundaryTester;
    private int groupCounter;
    private ManualGroupIterator groupIterator;
    private XPathContextMajor groupContext;
    // for a consuming body: the watch for the current group, and its action feed
    private Trigger groupWatch;
    private ItemFeed groupFeed;
    private boolean feedDirectly;
    // for any other body: copies of the members of the current group
    private List<Item> members;
    private final List<TinyBuilder> builders = new ArrayList<>();
    private final List<Integer> builderPositions = new ArrayList<>();

    public ForEachGroupPartitionAction(WatchManager watchManager, ForEachGroup expression, ItemFeed result, XPathContext context) {
        super(watchManager, expression, result, context);
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // The population gets its own context and iterator, so the boundary tester sees each item
        // as the context item at its position.
        populationContext = getContext().newMinorContext();
        populationContext.setCurrentIterator(new ManualIterator());
        boundaryTester = ForEachGroupAdjunct.makeBoundaryTester((ForEachGroup) getExpression(), populationContext);
        // These are reset so that groups are numbered from 1 each time the action is opened.
        groupCounter = 0;
        groupIterator = null;
    }

    /**
     * Take note of the next item of the population, starting a new group if the item begins one
     */
    private void nextItem(Item item) throws XPathException {
        ManualIterator popIter = (ManualIterator) populationContext.getCurrentIterator();
        // The context item and position must be set before notifyItem, which evaluates the
        // grouping test against them. Positions count from 1.
        popIter.setContextItem(item);
        popIter.incrementPosition();
        boolean startNewGroup = boundaryTester.notifyItem();
        // The first item always starts a group, whatever the tester returns.
        if (startNewGroup || groupIterator == null) {
            // The previous group is finished before the next starts, so group results come out in
            // group order.
            endGroup();
            startGroup(item);
        } else {
            groupIterator.appendToCurrentGroup(item);
        }
    }

    private void startGroup(Item first) throws XPathException {
        groupCounter++;
        groupIterator = new ManualGroupIterator(first, groupCounter);
        groupIterator.startNewCurrentGroup(first);
        // A grouping key exists only for group-adjacent; the other grouping kinds leave it unset.
        if (boundaryTester instanceof GroupAdjacentTester) {
            groupIterator.setCurrentGroupingKey(((GroupAdjacentTester) boundaryTester).getCurrentGroupingKey());
        }
        // A new context per group means the current group and the current grouping key refer to
        // this group alone.
        groupContext = getContext().newContext();
        groupContext.setCurrentIterator(groupIterator);
        groupContext.setCurrentGroupIterator(groupIterator);
        if (isActionConsuming()) {
            groupWatch = getInversion().getWatch(getWatchManager(), new NoOpenOrCloseFeed(getResult(), groupContext), groupContext);
            groupFeed = groupWatch.getAction();
            // A watch that selects the group members themselves is driven directly; one that
            // selects nodes within the members is registered with the watch manager
            feedDirectly = groupWatch.getSelection() instanceof AnchorPattern;
            if (feedDirectly) {
                groupFeed.open(getTerminator());
            } else {
                groupWatch.open(getTerminator());
                getWatchManager().addWatch(groupWatch, false);
            }
        } else {
            // Each group gets a new list, because the previous one has been handed to the group
            // iterator.
            members = new ArrayList<>();
        }
    }

    private void endGroup() throws XPathException {
        if (groupIterator == null) {
            return;
        }
        if (isActionConsuming()) {
            if (feedDirectly) {
                groupFeed.close();
            } else {
                groupWatch.close();
                getWatchManager().removeWatch(groupWatch);
            }
        } else {
            // A non-consuming body runs once per group, after the group's last member has arrived.
            groupIterator.setCurrentGroup(members);
            getAction().process(getNextOutputter(), groupContext);
        }
        // Clearing this makes a later endGroup, such as the one in close, do nothing.
        groupIterator = null;
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // The group boundary is decided before the node is routed, so a node that starts a group
        // goes to the new group.
        nextItem(node);
        if (isActionConsuming()) {
            if (feedDirectly) {
                return groupFeed.startSelectedParentNode(node, locationId);
            }
            // The group watch is anchored at this node and selects the nodes within it.
            groupWatch.setAnchorNode(node);
            return null;
        }
        TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
        builders.add(builder);
        // The node holds the member's place until its copy is complete. For example, with two
        // members already held, position 2 is recorded, and endSelectedParentNode later puts the
        // copied tree at index 2.
        builderPositions.add(members.size());
        members.add(node);
        return builder;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (isActionConsuming()) {
            if (feedDirectly) {
                groupFeed.endSelectedParentNode(locationId);
            }
        } else if (!builders.isEmpty()) {
            // Builders are completed last-started-first, as the selected nodes end in reverse
            // order of their start.
            int last = builders.size() - 1;
            members.set(builderPositions.remove(last), builders.remove(last).getCurrentRoot());
        }
    }

    @Override
    public void append(Item item) throws XPathException {
        nextItem(item);
        if (isActionConsuming()) {
            // Items other than parent nodes go to the group feed in both consuming modes.
            groupFeed.append(item);
        } else {
            members.add(item);
        }
    }

    @Override
    public void close() throws XPathException {
        // This flushes the last group. An empty population never started a group, so nothing is
        // processed.
        endGroup();
        super.close();
    }
}
