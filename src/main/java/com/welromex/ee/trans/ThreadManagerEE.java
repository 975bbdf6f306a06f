package com.welromex.ee.trans;

import com.welromex.config.EnterpriseConfiguration;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.trans.XPathException;

/**
 * The ThreadManagerEE manages the threads that a transformation starts to write
 * xsl:result-document output asynchronously. The pool size is the configured limit on result
 * document threads; the pool is made by the configuration's MultithreadingFactory, and is shut
 * down when the transformation waits for its child threads at the end.
 */

public class ThreadManagerEE extends XPathContextMajor.ThreadManager {

    private final EnterpriseConfiguration config;
    private ExecutorService executor;
    private CompletionService<Outcome<Boolean>> completionService;
    /**
     * Counts tasks submitted but not yet collected. It is read and written only while holding this
     * object's lock.
     */
    private int submitted = 0;

    public ThreadManagerEE(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Get the completion service to which result document tasks are submitted, creating it on
     * first use
     *
     * @return the completion service
     */

    public synchronized CompletionService<Outcome<Boolean>> getCompletionService() {
        if (completionService == null) {
            // The pool is created only when the first task needs it, with the configured limit on
            // result-document threads as its size.
            executor = config.getMultithreadingFactory().makeExecutorService(config.getResultDocumentThreadsLimit());
            completionService = new ExecutorCompletionService<Outcome<Boolean>>(executor) {
                @Override
                public Future<Outcome<Boolean>> submit(Callable<Outcome<Boolean>> task) {
                    // The same lock guards the decrement in waitForChildThreads, so a task that is
                    // submitted while the wait is running is still counted.
                    synchronized (ThreadManagerEE.this) {
                        submitted++;
                    }
                    return super.submit(task);
                }
            };
        }
        return completionService;
    }

    /**
     * Wait until every task submitted has finished, then shut the pool down
     *
     * @throws XPathException the first failure of a task, if any failed
     */

    public void waitForChildThreads() throws XPathException {
        if (completionService == null) {
            return;
        }
        XPathException failure = null;
        try {
            while (true) {
                synchronized (this) {
                    // Exactly one completion is taken per submitted task. take() runs outside the
                    // lock so that submissions are not blocked while it waits.
                    if (submitted == 0) {
                        break;
                    }
                    submitted--;
                }
                try {
                    completionService.take().get().getResult();
                } catch (XPathException e) {
                    // Only the first failure is kept. Later completions are still drained, so
                    // every task has finished before the pool is shut down.
                    if (failure == null) {
                        failure = e;
                    }
                } catch (ExecutionException e) {
                    if (failure == null) {
                        // An ExecutionException means the task threw instead of returning an
                        // Outcome; its cause is wrapped.
                        failure = new XPathException(e.getCause());
                    }
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers further up can still see it.
            Thread.currentThread().interrupt();
            failure = new XPathException(e);
        } finally {
            // Runs even after an interruption. Because the service is reset, a later
            // getCompletionService call builds a new pool.
            executor.shutdown();
            completionService = null;
        }
        if (failure != null) {
            throw failure;
        }
    }
}
