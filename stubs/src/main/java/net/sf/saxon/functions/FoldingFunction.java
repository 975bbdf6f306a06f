// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

// A function whose result is computed by folding over the items of its first argument.
public abstract class FoldingFunction extends SystemFunction {

    // A fresh fold; the arguments after the first are supplied here.
    public abstract Fold getFold(XPathContext context, Sequence... additionalArguments) throws XPathException;

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Sequence[] rest = new Sequence[arguments.length - 1];
        System.arraycopy(arguments, 1, rest, 0, rest.length);
        Fold fold = getFold(context, rest);
        SequenceIterator iter = arguments[0].iterate();
        Item item;
        while (!fold.isFinished() && (item = iter.next()) != null) {
            fold.processItem(item);
        }
        return fold.result();
    }

    @Override
    public String getStreamerName() {
        return "Fold";
    }
}
