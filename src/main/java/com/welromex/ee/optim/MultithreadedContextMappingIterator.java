/*
 * Evaluates an action expression for each item of the focus iterator held by a minor context. Each
 * evaluation runs as a task on an executor service, and the results are returned one after another
 * in input order. The constructor queues futures for up to three items per thread. Each time
 * next() starts on a new future it takes the oldest one from a FIFO queue, waits for it and
 * iterates its materialized sequence, and it also submits one further base item, so the queue
 * depth stays about the same. Errors close the base iterator and shut the executor down.
 */
package com.welromex.ee.optim;

import com.welromex.config.EnterpriseConfiguration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * This class processes a function mapping on a context, written to fully
 * exploit multithreading.
 * It is used by MultithreadedForEach.
 */

public final class MultithreadedContextMappingIterator implements SequenceIterator {

    /**
     * This is the same FocusIterator that mapOneItem reads back from the context, so advancing
     * base moves the focus that the next submitted task captures.
     */
    private FocusIterator base;
    private Expression action;
    private XPathContextMinor context;
    /**
     * Iterates the materialized result of the task being drained; it is null between tasks.
     */
    private SequenceIterator stepIterator = null;
    private LastPositionFinder lastPositionFinder;
    private ExecutorService service;
    /**
     * Futures are held in submission order, which is base order, so taking the head keeps results
     * in order even when tasks finish out of order.
     */
    private BlockingQueue<Future<Sequence>> resultQueue = new LinkedBlockingQueue<>();

    /**
     * Create multithreading context mapping iterator over a base iterator
     *
     * @param action Expression for the action to be performed for each member of the base sequence
     * @param context Context for running the action
     * @param threads Upper limit to threads configured to be available to run the mapping
     */

    public MultithreadedContextMappingIterator(Expression action, XPathContextMinor context, int threads) throws XPathException {
        base = context.getCurrentIterator();
        this.action = action;
        this.context = context;
        // Tasks ask for last() through this callback, which goes to the shared context rather than
        // to their fixed-position iterator.
        lastPositionFinder = context::getLast;
        EnterpriseConfiguration config = (EnterpriseConfiguration) context.getConfiguration();
        service = config.getMultithreadingFactory().makeExecutorService(threads);
        // Carefully get enough items lined up to fully exploit the pool of threads
        int n = 0;
        try {
            // The pre-increment caps priming at 3 * threads items: with threads 4, n runs from 1
            // to 12, and the loop stops early if base ends.
            while(++n <= 3 * threads) {
                Item item = base.next();
                if (item == null) {
                    break;
                }
                mapOneItem(context);
            }
        } catch (XPathException e) {
            // The pool is shut down before rethrowing, so no further tasks are accepted.
            close();
            throw e;
        }
    }

    public Item next() throws XPathException {
        while (true) {
            Item nextItem;
            if (stepIterator != null) {
                nextItem = stepIterator.next();
                if (nextItem != null) {
                    return nextItem;
                } else {
                    stepIterator = null;
                    // drop through
                }
            }
            // poll does not wait, so an empty queue means every submitted item has been consumed
            // and the iteration ends.
            Future<Sequence> future = resultQueue.poll();
            if (future == null) {
                close();
                return null;
            }
            try {
                // get() blocks until this task finishes, even if later tasks are already done.
                stepIterator = future.get().iterate();
            } catch (InterruptedException e) {
                throw new XPathException(e);
            } catch (ExecutionException e) {
                // A failed task ends the whole iteration; an XPathException thrown by the action
                // is rethrown without its wrapper.
                close();
                if (e.getCause() instanceof XPathException) {
                    throw (XPathException) e.getCause();
                } else {
                    throw new XPathException(e);
                }
            }
            if (stepIterator == null) {
                return null;
            } else {
                // Refill step: each future taken from the queue is replaced by one newly submitted
                // item while base still has a current item.
                if (base.current() != null) {
                    Item item = base.next();
                    if (item != null) {
                        mapOneItem(context);
                    }
                }
                nextItem = stepIterator.next();
                if (nextItem != null) {
                    return nextItem;
                } else {
                    stepIterator = null;
                }
            }
        }
    }

    public void close() {
        base.close();
        // shutdown refuses new submissions, but tasks already submitted still run and their
        // futures complete.
        service.shutdown();
    }

    private void mapOneItem(XPathContextMinor context) {
        // Each task gets its own context and a ManualIterator fixed at the current item and
        // position, so later movement of the shared focus cannot change what the task sees.
        final XPathContext newContext = XPathContextMajor.newThreadContext(context);
        FocusIterator focus = context.getCurrentIterator();
        ManualIterator manualIterator = new ManualIterator(focus.current(), focus.position());
        manualIterator.setLastPositionFinder(lastPositionFinder);
        newContext.setCurrentIterator(manualIterator);
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setXPathContext(context);
        Future<Sequence> future = null;
        int attempts = 0;
        while (true) {
            try {
                future = service.submit(() -> {
                        try {
                            return action.iterate(newContext).materialize();
                        } catch (XPathException err) {
                            // Closing from inside the task makes later submissions fail with a
                            // rejection, which the retry loop below handles.
                            close();
                            throw err;
                        }
                    });
                break;
            } catch (RejectedExecutionException e) {
                // After shutdown, the method returns without queuing a future for this item.
                if (service.isShutdown()) {
                    return;
                }
                // Backoff: attempts is compared before it is incremented, giving sleeps of 2, 4,
                // ... 1024 ms over ten retries (2046 ms in all); the eleventh rejection closes and
                // rethrows.
                if (attempts++ < 10) {
                    try {
                        Thread.sleep(1L << attempts);
                    } catch (InterruptedException interrupted) {
                        // An interrupt during backoff stops the retrying, closes the iterator and
                        // rethrows the rejection.
                        close();
                        throw e;
                    }
                } else {
                    close();
                    throw e;
                }
            }
        }
        resultQueue.add(future);
    }
}
