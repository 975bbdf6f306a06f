package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Boundary tester for group-starting-with: an item starts a new group if it is the first item of
 * the population or matches the pattern.
 */
public class GroupStartingTester extends GroupBoundaryTester {

    private boolean started = false;

    public GroupStartingTester(ForEachGroup instruction, XPathContext populationContext) {
        super(instruction, populationContext);
    }

    @Override
    public boolean notifyItem() throws XPathException {
        Pattern pattern = (Pattern) instruction.getGroupingKey();
        // The pattern is evaluated even for the first item, so any error it raises appears there.
        boolean matches = pattern.matches(populationContext.getContextItem(), populationContext);
        boolean first = !started;
        started = true;
        // The first item starts a group even when it does not match the pattern.
        return first || matches;
    }
}
