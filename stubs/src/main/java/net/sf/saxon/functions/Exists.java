// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

// fn:exists (made by SystemFunction.makeCall("exists", ...)).
public class Exists extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return BooleanValue.get(arguments[0].iterate().next() != null);
    }

    @Override
    public String getCompilerName() {
        return "ExistsCompiler";
    }

    @Override
    public String getStreamerName() {
        return "Exists";
    }
}
