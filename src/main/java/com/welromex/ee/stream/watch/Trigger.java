package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A Trigger is a watch that passes each node matching its pattern to an action, an ItemFeed: a
 * selected document or element node as a selected parent node (with the events of its content),
 * any other selected node as an item.
 */
public class Trigger extends PatternWatch {

    private final ItemFeed action;
    /**
     * Null is allowed: matchesNode then falls back to the context that the caller passes in.
     */
    private final XPathContext context;

    public Trigger(Pattern selection, ItemFeed action, XPathContext context) {
        setSelection(selection);
        this.action = action;
        this.context = context;
    }

    public ItemFeed getAction() {
        return action;
    }

    /**
     * The pattern is evaluated in the context of the instruction that set up this trigger, so
     * that any variables it refers to are available
     */
    @Override
    public boolean matchesNode(FleetingNode node, XPathContext context) throws XPathException {
        return super.matchesNode(node, this.context == null ? context : this.context);
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        action.open(terminator);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // The action's own Receiver is returned, so the events of the selected node's content go
        // straight to the feed without being buffered here.
        return action.startSelectedParentNode(node, locationId);
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        action.endSelectedParentNode(locationId);
    }

    @Override
    public void processItem(Item item) throws XPathException {
        // Nodes that are not documents or elements reach the feed as single appended items.
        action.append(item);
    }

    @Override
    public void close() throws XPathException {
        // Closing the trigger closes its action, so the feed sees exactly one open and one close.
        action.close();
    }
}
