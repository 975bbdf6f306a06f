// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.trans.XPathException;

/** Work left over by an instruction, to be done by its caller; returns the next tail call or null. */
public interface TailCall {
    TailCall processLeavingTail() throws XPathException;
}
