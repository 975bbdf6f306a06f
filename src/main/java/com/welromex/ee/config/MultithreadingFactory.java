/*
 * Creates the objects used for multithreaded evaluation (item-mapping iterators, thread managers,
 * fixed-size executor pools and plain threads), all tied to the one EnterpriseConfiguration
 * supplied at construction.
 */
package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.optim.MultithreadedItemMappingIterator;
import com.welromex.ee.trans.ThreadManagerEE;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class MultithreadingFactory  {

    private EnterpriseConfiguration config;

    public MultithreadingFactory(/*@NotNull*/ EnterpriseConfiguration config) {
        this.config = config;
    }


    /*@NotNull*/
    public SequenceIterator makeMultithreadedItemMappingIterator(/*@NotNull*/ SequenceIterator base,
                                          /*@NotNull*/ ItemMappingFunction action) throws XPathException {
        // The iterator receives this factory itself, so later objects it obtains come from the
        // same configuration.
        return new MultithreadedItemMappingIterator(base, action, this);
    }

    /*@NotNull*/
    public XPathContextMajor.ThreadManager makeThreadManager() {
        return new ThreadManagerEE(config);
    }

    /*@NotNull*/
    public ExecutorService makeExecutorService(int threads) {
        // Executors.newFixedThreadPool throws IllegalArgumentException when threads is zero or
        // negative.
        return Executors.newFixedThreadPool(threads);
    }

    /*@NotNull*/
    public Thread makeThread(Runnable runnable) {
        // The thread is only created here, not started.
        return new Thread(runnable);
    }


}
