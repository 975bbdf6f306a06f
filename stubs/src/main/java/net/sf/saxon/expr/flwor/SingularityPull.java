// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.flwor;

import net.sf.saxon.expr.XPathContext;

/** The start of a tuple stream: a single empty tuple. */
public class SingularityPull extends TuplePull {

    private boolean done = false;

    public SingularityPull() {
    }

    @Override
    public boolean nextTuple(XPathContext context) {
        if (done) {
            return false;
        }
        done = true;
        return true;
    }
}
