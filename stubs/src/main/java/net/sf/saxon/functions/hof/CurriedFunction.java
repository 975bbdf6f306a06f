// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

// A partial application: the target function with some arguments bound. Null entries in the
// bound values are the places filled by the arguments of a call, in order.
public class CurriedFunction extends AbstractFunction {

    private final Function targetFunction;
    private final Sequence[] boundValues;

    public CurriedFunction(Function targetFunction, Sequence[] boundValues) {
        this.targetFunction = targetFunction;
        this.boundValues = boundValues;
    }

    @Override
    public int getArity() {
        int n = 0;
        for (Sequence s : boundValues) {
            if (s == null) {
                n++;
            }
        }
        return n;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        Sequence[] all = new Sequence[boundValues.length];
        int j = 0;
        for (int i = 0; i < all.length; i++) {
            all[i] = boundValues[i] == null ? args[j++] : boundValues[i];
        }
        return targetFunction.call(context, all);
    }
}
