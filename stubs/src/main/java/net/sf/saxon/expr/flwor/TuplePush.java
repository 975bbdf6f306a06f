// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.flwor;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/** A push stream of tuples: each tuple, bound in the context, is handed on by processTuple. */
public abstract class TuplePush {

    private final Outputter outputter;

    protected TuplePush(Outputter outputter) {
        this.outputter = outputter;
    }

    protected Outputter getOutputter() {
        return outputter;
    }

    public abstract void processTuple(XPathContext context) throws XPathException;

    public void close() throws XPathException {
    }
}
