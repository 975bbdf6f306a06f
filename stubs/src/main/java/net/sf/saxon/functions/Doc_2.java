// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.lib.ParseOptions;

import java.util.Map;

// The two-argument doc function (a URI and a map of parse options).
public class Doc_2 extends SystemFunction {

    // Turns checked parse options (from the options map) into ParseOptions (option-by-option
    // translation is not done in the stand-in: the defaults are returned).
    public static ParseOptions setParseOptions(RetainedStaticContext rsc, Map<String, Sequence> checkedOptions,
                                               XPathContext context) throws XPathException {
        return new ParseOptions();
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
