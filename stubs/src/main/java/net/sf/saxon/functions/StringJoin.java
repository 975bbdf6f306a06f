// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.value.StringValue;

// fn:string-join
public class StringJoin extends SystemFunction implements PushableFunction {

    private boolean returnEmptyIfEmpty = false;

    // True if an empty input gives an empty sequence rather than a zero-length string.
    public boolean isReturnEmptyIfEmpty() {
        return returnEmptyIfEmpty;
    }

    private StringValue join(Sequence[] arguments) throws XPathException {
        String separator = arguments.length > 1 ? arguments[1].head().getStringValue() : "";
        SequenceIterator iter = arguments[0].iterate();
        StringBuilder sb = new StringBuilder();
        Item item = iter.next();
        if (item == null) {
            return returnEmptyIfEmpty ? null : StringValue.EMPTY_STRING;
        }
        sb.append(item.getStringValueCS());
        while ((item = iter.next()) != null) {
            sb.append(separator).append(item.getStringValueCS());
        }
        return new StringValue(sb.toString());
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringValue s = join(arguments);
        return s == null ? ZeroOrOne.empty() : s;
    }

    @Override
    public void process(Outputter destination, XPathContext context, Sequence[] arguments) throws XPathException {
        StringValue s = join(arguments);
        if (s != null) {
            destination.append(s);
        }
    }

    @Override
    public String getCompilerName() {
        return "StringJoinCompiler";
    }
}
