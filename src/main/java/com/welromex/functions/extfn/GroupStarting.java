/*
 * Splits a sequence lazily into arrays, starting a new array at each item that satisfies a
 * predicate. call wraps the input iterator, the predicate and the context in
 * GroupStartingFunctionIterator. Each next() pulls items until the predicate is true for an item
 * that would not be first in its group. That item is held in pending so it opens the following
 * group, and finished ends iteration after the last group is returned.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.ZeroOrMore;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

/**
 * Implements the group-starting grouping function
 */

public class GroupStarting extends SystemFunction {

    /**
     * Grouping function: splits the input into arrays, starting a new group at each item
     * for which the supplied function returns true
     */

    public ZeroOrMore<ArrayItem> call(XPathContext context, Sequence[] arguments) throws XPathException {
        Sequence input = arguments[0];
        Function function = (Function) arguments[1].head();
        return new ZeroOrMore<ArrayItem>(
                new GroupStartingFunctionIterator(input.iterate(), function, context));
    }

    /**
     * Between calls, pending holds the item that closed the previous group, and finished records
     * that the base iterator has run dry.
     */
    private static class GroupStartingFunctionIterator implements SequenceIterator {
        private SequenceIterator baseIterator;
        private Function function;
        private XPathContext context;
        private Item pending = null;
        private boolean finished = false;

        public GroupStartingFunctionIterator(SequenceIterator in, Function f, XPathContext context) {
            baseIterator = in;
            function = f;
            this.context = context;
        }

        @Override
        public ArrayItem next() throws XPathException {
            // After the final group has been returned, null tells the caller that the sequence has
            // ended.
            if (finished) {
                return null;
            }
            List<Item> group = new ArrayList<>();
            // A carried-over item always starts a non-empty group, so a match on the very next
            // item closes that group at once rather than being added to it.
            if (pending!=null) {
                group.add(pending);
            }
            Item item;
            while ((item = baseIterator.next()) != null) {
                // The predicate gets each item as a one-item sequence, and only the head of its
                // result is tested for effective boolean value.
                Sequence test = function.call(context, SequenceTool.fromItems(item));
                boolean match = ExpressionTool.effectiveBooleanValue(test.head());
                // A match closes the current group before the item. Example: (1,2,3,4) with "is
                // even" gives [1], [2,3], [4].
                if (match && !group.isEmpty()) {
                    pending = item;
                    return makeSimpleArray(group);
                } else {
                    group.add(item);
                }
            }
            // When the base is exhausted, the group built so far is returned as the last array.
            // For empty input this is a single empty array, because nothing is pending and the
            // loop never runs.
            pending = null;
            finished = true;
            return makeSimpleArray(group);
        }

        private SimpleArrayItem makeSimpleArray(List<Item> group) {
            try {
                return SimpleArrayItem.makeSimpleArrayItem(new ListIterator<>(group));
            } catch (XPathException e) {
                throw new AssertionError(e); // can't happen
            }
        }

        @Override
        public void close() {
            // Closing only forwards to the base iterator; any group not yet built is discarded.
            baseIterator.close();
        }
    }

}
