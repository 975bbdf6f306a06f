package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Boundary tester for group-ending-with: an item starts a new group if it is the first item of
 * the population or the previous item matched the pattern (and so ended its group).
 */
public class GroupEndingTester extends GroupBoundaryTester {

    private boolean started = false;
    private boolean previousMatched = false;

    public GroupEndingTester(ForEachGroup instruction, XPathContext populationContext) {
        super(instruction, populationContext);
    }

    @Override
    public boolean notifyItem() throws XPathException {
        // Decided by the previous item only. A matching item still ends its own group, and the
        // item after it starts the next one.
        boolean newGroup = !started || previousMatched;
        started = true;
        Pattern pattern = (Pattern) instruction.getGroupingKey();
        // Remembered for the next call. The match result of the last item has no effect.
        previousMatched = pattern.matches(populationContext.getContextItem(), populationContext);
        return newGroup;
    }
}
