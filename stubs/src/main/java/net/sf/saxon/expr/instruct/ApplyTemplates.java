// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.Mode;

/** xsl:apply-templates. */
public abstract class ApplyTemplates extends Instruction implements ITemplateCall {

    public abstract Expression getSelectExpression();

    public abstract Mode getMode();

    /** True for mode="#current". */
    public abstract boolean usesCurrentMode();

    /** The mode that applies at run time (the current mode, or the mode as overridden in this package). */
    public abstract Component.M getTargetMode(XPathContext context);

    @Override
    public String getStreamerName() {
        return "ApplyTemplates";
    }
}
