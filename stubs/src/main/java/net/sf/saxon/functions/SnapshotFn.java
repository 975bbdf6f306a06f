// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

// fn:snapshot (copying of nodes with their ancestors is not done in the stand-in).
public class SnapshotFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public String getStreamerName() {
        return "SnapshotFn";
    }
}
