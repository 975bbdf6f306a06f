// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.StructuredQName;

/** use-attribute-sets: invokes attribute sets. */
public abstract class UseAttributeSet extends Instruction implements net.sf.saxon.expr.ContextOriginator {

    public abstract StructuredQName getTargetAttributeSetName();

    /** The slot in the component's binding vector that holds the attribute set, or -1. */
    public abstract int getBindingSlot();

    @Override
    public String getStreamerName() {
        return "UseAttributeSet";
    }
}
