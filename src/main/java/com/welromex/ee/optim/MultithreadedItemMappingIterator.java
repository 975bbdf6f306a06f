package com.welromex.ee.optim;

import com.welromex.ee.config.MultithreadingFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * Variant of ItemMappingIterator that processes the action in multiple threads
 */

public class MultithreadedItemMappingIterator extends ItemMappingIterator {

    private ExecutorService service;
    private BlockingQueue<Future<Item>> resultQueue = new LinkedBlockingQueue<>();


    /**
     * Construct an ItemMappingIterator that maps the items in a base iterator using a supplied MappingFunction
     *
     * @param base   an iterator over the items in a sequence
     * @param action a mapping function to be applied to the items in the sequence
     * @param fact The factory object for creating a multithreading executor service
     */

    public MultithreadedItemMappingIterator(SequenceIterator base,
                                            ItemMappingFunction action,
                                            MultithreadingFactory fact) throws XPathException {
        super(base, action);
        int maxThreads = getMaxThreads();
        service = fact.makeExecutorService(maxThreads);
        // Carefully get enough items lined up to fully exploit the pool of threads
        int n = 0;
        // Up to three items per thread are primed; for example 4 processors gives 12.
        while(++n <= 3 * maxThreads) {
            Item item = base.next();
            if (item == null) {
                break;
            }
            mapOneItem(item);
        }
    }

    protected int getMaxThreads() {
        int maxThreads = Runtime.getRuntime().availableProcessors();
        return maxThreads > 0 ? maxThreads : 1;
    }

    public Item next() throws XPathException {
        while (true) {
            // One new item is submitted for each result taken, so the queue stays near its primed
            // size until the base is used up.
            Item nextIn = getBaseIterator().next();
            try {
                if (nextIn != null) {
                    mapOneItem(nextIn);
                }
                Future<Item> future = resultQueue.poll();
                if (future == null) {
                    service.shutdown();
                    return null;
                }
                Item result = future.get();
                // NullItem marks an empty mapping result, because a Future cannot hold null here;
                // such results are skipped.
                if (result instanceof NullItem) {
                    continue;
                } else {
                    return result;
                }
            } catch (InterruptedException e) {
                throw new XPathException(e);
            } catch (ExecutionException | RejectedExecutionException e) {
                if (e.getCause() instanceof XPathException) {
                    throw (XPathException) e.getCause();
                } else if (e.getMessage().contains("Shutting down")) {

                } else {
                    throw new XPathException(e);
                }
            }
        }
    }

    public void close() {
        super.close();
        service.shutdown();
    }

    private void mapOneItem(Item in) {
        Future<Item> future = service.submit(new CallableAction(getMappingFunction(), in));
        resultQueue.add(future);
    }

    /**
     * Class used to wrap the mapping action
     */

    private class CallableAction<F extends Item, T extends Item> implements Callable<Item> {
        private ItemMappingFunction action;
        private F input;

        public CallableAction(ItemMappingFunction action, F input) {
            this.action = action;
            this.input = input;
        }

        @Override
        public Item call() throws XPathException {
            try {
                Item out = action.mapItem(input);
                if (out != null) {
                    return out;
                } else {
                    return new NullItem(true);
                }
            } catch (XPathException e) {
                // if the action fails, shut down the pool of threads.
                service.shutdown();
                throw e;
            }
        }
    }

    private static class NullItem extends ObjectValue<Boolean> {
        /**
         * Create a marker item standing for an empty result of the mapping action
         *
         * @param success the wrapped value
         */
        public NullItem(Boolean success) {
            super(success);
        }
    }
}
