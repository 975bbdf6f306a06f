// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

// accumulator-before() and accumulator-after() (XSLT).
public abstract class AccumulatorFn extends SystemFunction {

    public enum Phase {BEFORE, AFTER}

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // This always throws; Saxon returns the accumulator's value.
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public static class AccumulatorBefore extends AccumulatorFn {
    }

    public static class AccumulatorAfter extends AccumulatorFn {
        @Override
        public String getStreamerName() {
            return "AccumulatorAfter";
        }
    }
}
