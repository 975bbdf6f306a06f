package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.trans.XPathException;

/**
 * Decides, for the partitioning grouping algorithms of xsl:for-each-group (group-adjacent,
 * group-starting-with and group-ending-with), whether each item of the population starts a new
 * group. The item under test is the context item of the population context, whose iterator the
 * caller moves to each item before asking.
 */
public abstract class GroupBoundaryTester {

    /**
     * Its grouping key is the key expression for group-adjacent and the pattern for the other two
     * algorithms.
     */
    protected final ForEachGroup instruction;
    /**
     * Its context item is the item under test. It is also used to evaluate the grouping key or
     * pattern.
     */
    protected final XPathContext populationContext;

    public GroupBoundaryTester(ForEachGroup instruction, XPathContext populationContext) {
        this.instruction = instruction;
        this.populationContext = populationContext;
    }

    /**
     * Notify the tester of the next item of the population (the current context item)
     *
     * @return true if this item is the first item of a new group
     * @throws XPathException if evaluating the grouping key or pattern fails
     */
    public abstract boolean notifyItem() throws XPathException;
}
