// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

// The item behaviour shared by function items: they have no string value and cannot be atomized.
public abstract class AbstractFunction implements Function {

    @Override
    public String getStringValue() {
        throw new UncheckedXPathException(new XPathException("A function item has no string value", "FOTY0014"));
    }

    @Override
    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    @Override
    public AtomicSequence atomize() throws XPathException {
        throw new XPathException("A function item cannot be atomized", "FOTY0013");
    }
}
