// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/** A named attribute set (xsl:attribute-set). */
public class AttributeSet extends Actor {

    public AttributeSet() {
    }

    /** Writes the attributes of the set, in a context already set up by the caller. */
    public void expand(Outputter output, XPathContext context) throws XPathException {
        getBody().process(output, context);
    }
}
