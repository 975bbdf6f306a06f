// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

// A reference to a local variable: its value is in a slot of the current stack frame.
public class LocalVariableReference extends VariableReference {

    private int slotNumber = -999;

    public LocalVariableReference(LocalBinding binding) {
        super(binding);
    }

    public int getSlotNumber() {
        // Reads the binding's slot, so setSlotNumber has no effect here; Saxon returns the stored
        // number.
        return binding instanceof LocalBinding ? ((LocalBinding) binding).getLocalSlotNumber() : slotNumber;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    // The value depends on a local variable: the bit (0x80) that the optimizer tests.
    @Override
    public int getIntrinsicDependencies() {
        return 0x80;
    }

    @Override
    public Sequence evaluateVariable(XPathContext context) throws XPathException {
        return context.evaluateLocalVariable(getSlotNumber());
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        LocalVariableReference ref = new LocalVariableReference((LocalBinding) binding);
        ref.slotNumber = slotNumber;
        ref.staticType = staticType;
        ref.constantValue = constantValue;
        ExpressionTool.copyLocationInfo(this, ref);
        return ref;
    }

    @Override
    public String getExpressionName() {
        return "locVarRef";
    }
}
