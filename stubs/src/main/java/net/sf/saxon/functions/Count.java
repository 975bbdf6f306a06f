// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Int64Value;

// fn:count
public class Count extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        SequenceIterator iter = arguments[0].iterate();
        long n = 0;
        while (iter.next() != null) {
            n++;
        }
        return new Int64Value(n);
    }

    @Override
    public String getCompilerName() {
        return "CountCompiler";
    }

    @Override
    public String getStreamerName() {
        return "Count";
    }
}
