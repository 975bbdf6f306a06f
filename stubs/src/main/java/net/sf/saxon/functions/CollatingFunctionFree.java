// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

// A function whose collation is given as a run-time argument (the last one); it stands for the
// fixed-collation function once the collation is known (not done in the stand-in).
public class CollatingFunctionFree extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
