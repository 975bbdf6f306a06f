// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/** An instruction that can leave a tail call for its caller to run. */
public interface TailCallReturner {
    TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException;
}
