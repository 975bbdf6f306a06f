// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.Int64Value;

// fn:string-length#1: the length in characters (code points).
public class StringLength_1 extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item item = arguments[0].head();
        String s = item == null ? "" : item.getStringValue();
        return new Int64Value(s.codePointCount(0, s.length()));
    }

    @Override
    public String getCompilerName() {
        return "StringLengthCompiler";
    }
}
