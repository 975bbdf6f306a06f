/*
 * Returns the longest prefix of the input whose items all satisfy a predicate; by default data#1
 * is used, so items are kept while their atomized value has a true effective boolean value. call
 * wraps the input in LeadingIterator and returns it as a lazy sequence, so the predicate runs only
 * as items are consumed. The first failing item ends the sequence and closes the base iterator.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;

/**
 * This class supports the higher-order function saxon:leading
 */


public class Leading extends SystemFunction {

    public Sequence call(XPathContext c, Sequence[] arguments) throws XPathException {
        // A single clean context is created here and shared by every predicate call that the
        // iterator makes.
        XPathContext c2 = c.newCleanContext();
        Function function;
        if (arguments.length == 2) {
            function = (Function)arguments[1].head();
        } else {
            function = c.getConfiguration().makeSystemFunction("data", 1);
        }
        return SequenceTool.toLazySequence(new LeadingIterator(arguments[0].iterate(), function, c2));
    }

    /**
     * Iterator class to return selected items from a sequence
     */

    private static class LeadingIterator implements SequenceIterator {
        private SequenceIterator base;
        private Function function;
        private XPathContext context;
        private boolean exhausted = false;
        private Sequence[] args = new Sequence[1];

        public LeadingIterator(SequenceIterator base, Function function, XPathContext context) {
            this.base = base;
            this.function = function;
            this.context = context;
        }

        /**
         * Example with predicate ". lt 3" on (1, 2, 5, 1): 1 and 2 are returned, then 5 sets
         * exhausted and yields null, so the final 1 is never read.
         */
        public Item next() throws XPathException {
            if (exhausted) {
                return null;
            }
            Item next = base.next();
            if (next != null) {
                args[0] = next;
                boolean matches = ExpressionTool.effectiveBooleanValue(
                        SystemFunction.dynamicCall(function, context, args).iterate());
                if (matches) {
                     return next;
                } else {
                    // Setting exhausted keeps later calls returning null without touching the
                    // closed base.
                    exhausted = true;
                    base.close();
                    return null;
                }
            } else {
                return null;
            }
        }

        public void close() {
            base.close();
        }
    }
}
