// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.flwor;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/** A pull stream of tuples: each call binds the variables of the next tuple in the context. */
public abstract class TuplePull {

    /** Moves to the next tuple; returns false when there are no more. */
    public abstract boolean nextTuple(XPathContext context) throws XPathException;

    public void close() {
    }
}
