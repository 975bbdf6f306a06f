// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

@FunctionalInterface
public interface Callable {
    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;
}
