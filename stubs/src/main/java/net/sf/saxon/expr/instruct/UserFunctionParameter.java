// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.value.SequenceType;

/** A parameter of a user-defined function: its value is in a slot of the function's stack frame. */
public class UserFunctionParameter implements LocalBinding {

    private StructuredQName variableQName;
    private SequenceType requiredType;
    private int slotNumber;
    private boolean indexed = false;
    private FunctionStreamability functionStreamability = FunctionStreamability.UNCLASSIFIED;

    public UserFunctionParameter() {
    }

    public StructuredQName getVariableQName() {
        return variableQName;
    }

    public void setVariableQName(StructuredQName name) {
        this.variableQName = name;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public void setRequiredType(SequenceType type) {
        this.requiredType = type;
    }

    public void setSlotNumber(int slot) {
        this.slotNumber = slot;
    }

    public int getLocalSlotNumber() {
        return slotNumber;
    }

    public void setIndexedVariable() {
        indexed = true;
    }

    public boolean isIndexedVariable() {
        return indexed;
    }

    public void setFunctionStreamability(FunctionStreamability fs) {
        this.functionStreamability = fs;
    }

    public FunctionStreamability getFunctionStreamability() {
        return functionStreamability;
    }

    public Sequence evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(slotNumber);
    }
}
