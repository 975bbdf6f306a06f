/*
 * Runs the body (action) of a context-switching expression once for each item or parent node this
 * feed selects. The constructor takes the action from the expression and records whether it
 * consumes its input. open() builds a body context whose ManualIterator every selection path
 * advances, setting the context item and position. When the action consumes its input, a watch
 * from the inversion is anchored on the selected node or matched against an appended item, so the
 * body runs while the node streams. Otherwise the action is evaluated at once and its items go
 * onward.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * Superclass for either xsl:for-each or a predicate in a watch expression,
 * not being itself a streaming construct, but taking some action in its body
 * that is independently streamable
 */

public class ForEachAction extends ItemFeed {

    /**
     * Created by makeBodyContext() during open(). The same context serves every selected item, so
     * its position counts selections across this feed's whole lifetime.
     */
    protected XPathContext bodyContext;
    private WatchManager watchManager;
    private Expression action;
    private Inversion inversion;
    /**
     * Fixed at construction from the static sweep of the action, and it decides every dispatch
     * below.
     */
    private boolean actionIsConsuming;

    public ForEachAction(WatchManager watchManager, Expression expression, ItemFeed result, XPathContext context) {
        super(expression, result, context);
        this.watchManager = watchManager;
        action = ((ContextSwitchingExpression) expression).getActionExpression();
        actionIsConsuming = Streamability.getSweep(action) == Sweep.CONSUMING;
    }

    public void setInversion(Inversion inversion) {
        this.inversion = inversion;
    }

    protected Inversion getInversion() {
        return inversion;
    }

    protected WatchManager getWatchManager() {
        return watchManager;
    }

    protected Expression getAction() {
        return action;
    }

    protected boolean isActionConsuming() {
        return actionIsConsuming;
    }

    protected XPathContext getBodyContext() {
        return bodyContext;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        makeBodyContext();
    }

    /**
     * The ManualIterator lets each selected item be installed as the context item without building
     * a real sequence.
     */
    protected void makeBodyContext() {
        bodyContext = getContext().newMinorContext();
        ManualIterator iter = new ManualIterator();
        bodyContext.setCurrentIterator(iter);
    }


    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // A consuming body cannot run yet, because the node's descendants have not arrived. A
        // watch anchored on the node is registered with the watch manager, so the body sees the
        // subtree as it streams. The inversion must have been set before this point.
        if (actionIsConsuming) {
            startSelectedNode(node);
            // The watch's output is routed into this action's result, bound to the body context.
            ItemFeed thisFeed = new NoOpenOrCloseFeed(getResult(), bodyContext);
            Watch watch = inversion.getWatch(watchManager, thisFeed, bodyContext);
            watch.setAnchorNode(node);
            watchManager.addWatch(watch, true);
            return null;
        } else {
            // Here the body does not consume the node, so it can be evaluated at once with the
            // node as context item.
            ManualIterator iter = (ManualIterator) bodyContext.getCurrentIterator();
            iter.setContextItem(node);
            iter.incrementPosition();
            SequenceIterator stepIter = action.iterate(bodyContext);
            processItems(stepIter, getResult());
            return null;
        }
    }

    private void startSelectedNode(FleetingNode node) throws XPathException {
        ManualIterator iter = (ManualIterator) bodyContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
    }


    @Override
    public void append(Item it) throws XPathException {
        // Appended items arrive complete, so a consuming body whose watch matches the node is run
        // straight away over that node: the watch is opened, fed the node and closed. If the watch
        // does not match, it is opened and left registered with the watch manager.
        if (actionIsConsuming && it instanceof FleetingParentNode) {
            XPathContext cxt = bodyContext;
            ItemFeed thisFeed = new NoOpenOrCloseFeed(getResult(), cxt);
            Watch watch = inversion.getWatch(watchManager, thisFeed, cxt);
            if (watch.matchesNode((FleetingParentNode) it, cxt)) {
                startSelectedNode((FleetingNode) it);
                watch.open(Terminator.getInstance());
                watch.processItem(it);
                watch.close();
                endSelectedParentNode(Loc.NONE);
            } else {
                watch.open(Terminator.getInstance());
                getWatchManager().addWatch(watch, true);
            }
        } else {
            // This branch covers non-consuming actions and items that are not parent nodes; the
            // body output goes to the next outputter.
            XPathContext context = bodyContext;
            ManualIterator iterator = (ManualIterator) context.getCurrentIterator();
            iterator.setContextItem(it);
            iterator.incrementPosition();
            Outputter out = getNextOutputter();
            action.iterate(context).forEachOrFail(out::append);
        }
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
    }


    @Override
    public void close() throws XPathException {
        super.close();
    }
}
