// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.ZeroOrMore;
import net.sf.saxon.value.NumericValue;

// fn:subsequence#2: the items from a (rounded) start position to the end.
public class Subsequence_2 extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Halves round to even here (2.5 gives 2), but XPath's fn:round gives 3.
        double start = Math.rint(((NumericValue) arguments[1].head()).getDoubleValue());
        GroundedValue all = arguments[0].materialize();
        if (Double.isNaN(start) || start > all.getLength()) {
            return ZeroOrMore.empty();
        }
        int from = start < 1 ? 0 : (int) start - 1;
        return all.subsequence(from, all.getLength() - from);
    }

    @Override
    public String getStreamerName() {
        return "Subsequence";
    }
}
