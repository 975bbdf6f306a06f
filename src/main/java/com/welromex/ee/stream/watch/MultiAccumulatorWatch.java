package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A single watch, registered with the watch manager, that computes the values of a set of
 * accumulators over a streamed document: every node is passed to the {@link AccumulatorWatch} of
 * each accumulator. It keeps the stack of the document and element nodes that are open, which
 * the accumulator watches use to know the depth of each node.
 */
public class MultiAccumulatorWatch extends PatternWatch {

    /**
     * A linked map means the accumulators are always notified in the same order, the iteration
     * order of the set given.
     */
    private final Map<Accumulator, AccumulatorWatch> accumulatorMap = new LinkedHashMap<>();
    /**
     * One stack is shared by every accumulator watch, so all of them see the same depth for a
     * node.
     */
    private final Stack<FleetingNode> nodeStack = new Stack<>();

    public MultiAccumulatorWatch(WatchManager watchManager, Set<? extends Accumulator> accumulators) {
        // The pattern matches any node, so every node of the document reaches the accumulators.
        setSelection(new NodeTestPattern(AnyNodeTest.getInstance()));
        for (Accumulator acc : accumulators) {
            AccumulatorWatch watch = new AccumulatorWatch(acc);
            watch.setWatchManager(watchManager);
            watch.setNodeStack(nodeStack);
            accumulatorMap.put(acc, watch);
        }
    }

    /**
     * Get the watches for the individual accumulators
     *
     * @return a map from each accumulator to its watch
     */
    public Map<Accumulator, AccumulatorWatch> getAccumulatorMap() {
        return accumulatorMap;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        for (AccumulatorWatch watch : accumulatorMap.values()) {
            // Each watch takes this watch's pipeline configuration, so it must be set here before
            // open is called.
            watch.setPipelineConfiguration(getPipelineConfiguration());
            watch.open(terminator);
        }
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // The node is pushed before the watches are told of it and popped only after they have
        // seen its end, so it is on the stack throughout.
        nodeStack.push(node);
        for (AccumulatorWatch watch : accumulatorMap.values()) {
            watch.startSelectedParentNode(node, locationId);
        }
        return null;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        for (AccumulatorWatch watch : accumulatorMap.values()) {
            watch.endSelectedParentNode(locationId);
        }
        nodeStack.pop();
    }

    @Override
    public void processItem(Item item) throws XPathException {
        for (AccumulatorWatch watch : accumulatorMap.values()) {
            watch.processItem(item);
        }
    }

    @Override
    public void close() throws XPathException {
        for (AccumulatorWatch watch : accumulatorMap.values()) {
            watch.close();
        }
    }
}
