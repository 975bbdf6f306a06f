package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A searchable value that keeps one index for each distinct key expression it has been searched
 * with, so repeated lookups with the same key skip rebuilding.
 */
public class IndexedValue extends SearchableValue {

    private List<Expression> indexedExpressions = new ArrayList<Expression>(3);
    private List<MultiIndex> indexes = new ArrayList<MultiIndex>(3);// the corresponding indexes
    private Set<NodeInfo> distinctNodes;

    /**
     * Create an IndexedValue over a base table of Items
     * @param array the base table of the SearchableValue
     * @param end the number of populated positions in the base table
     */
    IndexedValue(Item[] array, int end) {
        value = array;
        this.end = end;
    }

    /**
     * Get an iterator over all the items selected by the filter
     *
     * @param use           the key expression used to select the values in the index
     * @param values        the search values
     * @param convert      true if untypedAtomic values must be converted to the type of the other operand
     * @param firstOnly     If true, only the first matching item is needed
     * @param comparer      the comparer used to compare values from this sequence with searched-for values
     *                      (this should include any collation)
     * @param context       the XPath dynamic context
     * @return the iterator over the items selected by the filter
     * @throws net.sf.saxon.trans.XPathException
     *          if any error occurs
     */

    public SequenceIterator findItems(Expression use, SequenceIterator values,
                                      boolean convert, boolean firstOnly,
                                      AtomicComparer comparer,
                                      XPathContext context) throws XPathException {
        MultiIndex index = null;
        // The lists of expressions and indexes are searched and extended under one lock, so
        // concurrent callers get the same index for a given key expression and the two lists stay
        // the same length.
        synchronized (this) {
            // look first for a direct match with an expression already encountered
            for (int i = 0; i < indexedExpressions.size(); i++) {
                Expression si = indexedExpressions.get(i);
                // An identity match is tried first because it is cheaper than a structural
                // comparison.
                if (si == use) {
                    index = indexes.get(i);
                    break;
                }
            }
            // no direct match; look for a structural equivalence
            if (index == null) {
                for (int i = 0; i < indexedExpressions.size(); i++) {
                    Expression si = indexedExpressions.get(i);
                    if (si.isEqual(use)) {
                        index = indexes.get(i);
                        // A structurally equal expression shares the existing index, and the new
                        // instance is recorded as well, so the next lookup succeeds by identity.
                        indexedExpressions.add(use);
                        indexes.add(index);
                        break;
                    }
                }
            }
            // still no match, so create a new index
            if (index == null) {
                index = new MultiIndex(this);
                indexedExpressions.add(use);
                indexes.add(index);
            }
        }
        // use the index
        return index.findItems(use, values, convert, firstOnly, comparer.getCollator(), context);
    }

    /**
     * Test whether the value contains a node with a given identity
     *
     * @param sought the node whose identity is being sought
     * @return true if the value contains the sought node; false if not.
     */

    public synchronized boolean containsNode(NodeInfo sought) {
        // The node set is built on the first call and kept afterwards; atomic items are skipped,
        // so only nodes can ever be found.
        if (distinctNodes == null) {
            distinctNodes = new HashSet<NodeInfo>();
            iterate().forEach(it -> {
                if (it instanceof NodeInfo) {
                    distinctNodes.add((NodeInfo) it);
                }
            });
        }
        return distinctNodes.contains(sought);
    }

}
