// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.flwor;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/** A clause of a FLWOR expression (for, let, where, order by, ...). */
public abstract class Clause {

    /** The tuple stream that applies this clause to the tuples pulled from base. */
    public abstract TuplePull getPullStream(TuplePull base, XPathContext context) throws XPathException;

    /** The tuple stream that applies this clause to tuples pushed to it and pushes them on to destination. */
    public abstract TuplePush getPushStream(TuplePush destination, Outputter output, XPathContext context)
            throws XPathException;
}
