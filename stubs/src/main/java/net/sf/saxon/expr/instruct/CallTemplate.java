// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.StructuredQName;

/** xsl:call-template. */
public abstract class CallTemplate extends Instruction implements ITemplateCall, net.sf.saxon.expr.ContextOriginator {

    public abstract StructuredQName getCalledTemplateName();

    /** The slot in the component's binding vector that holds the target template, or -1. */
    public abstract int getBindingSlot();

    public abstract boolean usesTailRecursion();

    @Override
    public String getStreamerName() {
        return "CallTemplate";
    }
}
