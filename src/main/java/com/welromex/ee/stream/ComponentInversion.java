package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.trans.XPathException;

/**
 * The inverted form of the body of a component (a template rule or a streamable function),
 * together with the stack frame map that the body is evaluated with. The body is inverted when
 * the first watch is wanted.
 */
public class ComponentInversion {

    private final Expression body;
    private final SlotManager stackFrame;
    /**
     * Null until the first call to getWatch. After that it is shared by all callers.
     */
    private Inversion inversion;

    public ComponentInversion(Expression body, SlotManager stackFrame) {
        this.body = body;
        this.stackFrame = stackFrame;
    }

    /**
     * Get the stack frame map for evaluating the body
     *
     * @return the stack frame map
     */
    public SlotManager getStackFrame() {
        return stackFrame;
    }

    /**
     * Get the watch that evaluates the body on a streamed node
     *
     * @param watchManager the watch manager
     * @param out          the feed that receives the result of the body
     * @param context      the context in which the body is evaluated, with the stack frame set up
     * @return the watch
     * @throws XPathException if the body cannot be inverted
     */
    public Trigger getWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // The lock ensures that concurrent first callers invert the body only once. Any inversion
        // failure propagates, and inversion stays null, so a later call tries again.
        synchronized (this) {
            if (inversion == null) {
                inversion = Inversion.invertExpression(body, false);
            }
        }
        // Runs outside the lock. Each call asks the shared inversion for a watch bound to its own
        // feed and context.
        return inversion.getWatch(watchManager, out, context);
    }
}
