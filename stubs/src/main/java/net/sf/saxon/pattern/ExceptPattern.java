// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/** The pattern P1 except P2. */
public class ExceptPattern extends VennPattern {

    public ExceptPattern(Pattern p1, Pattern p2) {
        super(p1, p2);
    }

    @Override
    public boolean matches(Item item, XPathContext context) throws XPathException {
        return p1.matches(item, context) && ! p2.matches(item, context);
    }

    @Override
    public String toString() {
        return "(" + p1 + " except " + p2 + ")";
    }
}
