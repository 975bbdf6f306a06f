// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.sxpath;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.StructuredQName;

// A variable declared in an IndependentContext, whose value is supplied at evaluation time
// (in the stack-frame slot allocated to it).
public final class XPathVariable {

    private final StructuredQName name;
    private final int slotNumber;
    private GroundedValue defaultValue;

    XPathVariable(StructuredQName name, int slotNumber) {
        this.name = name;
        this.slotNumber = slotNumber;
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public int getLocalSlotNumber() {
        return slotNumber;
    }

    // The value used when none is supplied.
    public void setDefaultValue(GroundedValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    public GroundedValue getDefaultValue() {
        return defaultValue;
    }
}
