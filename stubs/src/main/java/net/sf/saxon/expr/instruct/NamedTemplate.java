// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/** A template invoked by name (xsl:call-template). */
public class NamedTemplate extends Actor {

    public NamedTemplate() {
    }

    /** Evaluates the body in a context already set up by the caller; leaves no tail call. */
    public TailCall expand(Outputter output, XPathContext context) throws XPathException {
        getBody().process(output, context);
        return null;
    }
}
