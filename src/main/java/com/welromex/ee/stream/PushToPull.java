package com.welromex.ee.stream;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Turns a push process into a pull iterator. The push process (a {@link Pusher}, for example the
 * streaming of a document through a watch manager) runs in a thread of its own, started when the
 * first item is asked for; the items it writes are handed over one at a time, the pushing thread
 * waiting while the consumer has not yet taken the items already written.
 */
public class PushToPull {

    /**
     * A process that writes a sequence of items (or the events of nodes) to an Outputter
     */
    @FunctionalInterface
    public interface Pusher {
        void push(Outputter output, XPathContext context) throws XPathException;
    }

    /**
     * Marks the end of the pushed sequence, holding the error if the push failed
     */
    private static class End {
        XPathException error;
    }

    private final Pusher pusher;
    private final XPathContext context;
    private final Map<BlockingQueue<Object>, Thread> threads = new ConcurrentHashMap<>();

    public PushToPull(Pusher pusher, XPathContext context) {
        this.pusher = pusher;
        this.context = context;
    }

    /**
     * Get an iterator over the items written by the push process
     *
     * @return the iterator
     */
    public SequenceIterator getIterator() {
        // With capacity 32, the pushing thread blocks once 32 items are waiting to be taken.
        final BlockingQueue<Object> queue = new ArrayBlockingQueue<>(32);
        return new SequenceIterator() {
            private boolean started = false;
            private boolean finished = false;

            @Override
            public Item next() throws XPathException {
                if (finished) {
                    return null;
                }
                if (!started) {
                    started = true;
                    // The thread starts lazily, so an iterator that is never read starts no
                    // thread.
                    start(queue);
                }
                Object next;
                try {
                    next = queue.take();
                } catch (InterruptedException e) {
                    throw new XPathException("Interrupted while waiting for streamed input");
                }
                // End is always the last object put. After it, the error, if any, is thrown once,
                // and later calls return null.
                if (next instanceof End) {
                    finished = true;
                    if (((End) next).error != null) {
                        throw ((End) next).error;
                    }
                    return null;
                }
                return (Item) next;
            }

            @Override
            public void close() {
                finished = true;
                // remove() gives null if the pushing thread has already finished and removed its
                // entry.
                Thread thread = threads.remove(queue);
                if (thread != null) {
                    // The interrupt ends a put() that is blocked on a full queue that will no
                    // longer be read.
                    thread.interrupt();
                }
            }
        };
    }

    private void start(BlockingQueue<Object> queue) {
        SequenceWriter writer = new SequenceWriter(context.getController().makePipelineConfiguration()) {
            @Override
            public void write(Item item) throws XPathException {
                try {
                    queue.put(item);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so that the later put(end) also fails at
                    // once instead of blocking on a full queue.
                    Thread.currentThread().interrupt();
                    throw new XPathException("Interrupted while passing on streamed input");
                }
            }
        };
        Thread thread = new Thread(() -> {
            End end = new End();
            try {
                ComplexContentOutputter out = new ComplexContentOutputter(writer);
                out.open();
                pusher.push(out, context);
                out.close();
            } catch (XPathException e) {
                end.error = e;
            } catch (RuntimeException e) {
                // Runtime errors are wrapped so that the consumer receives them, instead of
                // waiting in take() for an End that never comes.
                end.error = new XPathException(e.toString());
            }
            try {
                queue.put(end);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            threads.remove(queue);
        });
        // The entry is registered before the thread starts, so the thread's own remove() can never
        // run before this put.
        threads.put(queue, thread);
        // As a daemon, a pusher whose iterator is abandoned does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }
}
