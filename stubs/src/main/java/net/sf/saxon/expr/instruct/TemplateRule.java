// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.trans.XPathException;

/** The compiled body of a template rule (xsl:template with a match pattern). */
public class TemplateRule extends Actor {

    private boolean declaredStreamable = false;

    public TemplateRule() {
    }

    public void setDeclaredStreamable(boolean streamable) {
        this.declaredStreamable = streamable;
    }

    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }

    /** Nothing is prepared lazily in the stand-in. */
    public void initialize() throws XPathException {
    }

    /** Evaluates the template body in a context whose focus is the matched item. */
    public void apply(Outputter output, XPathContextMajor context) throws XPathException {
        getBody().process(output, context);
    }
}
