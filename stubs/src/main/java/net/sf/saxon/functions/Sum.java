// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;

// fn:sum
public class Sum extends SystemFunction {

    // The total of the values, or null for an empty sequence (typed arithmetic is not in the stand-in).
    public static AtomicValue total(SequenceIterator in, XPathContext context, Location locator) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        AtomicValue sum = total(arguments[0].iterate(), context, null);
        if (sum != null) {
            return sum;
        }
        return arguments.length > 1 ? arguments[1] : new Int64Value(0);
    }

    @Override
    public String getCompilerName() {
        return "SumCompiler";
    }
}
