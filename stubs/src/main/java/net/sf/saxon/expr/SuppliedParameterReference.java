// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

// A reference to the value supplied for a parameter, held in a given slot of the stack frame.
public class SuppliedParameterReference extends Expression {

    private final int slotNumber;

    public SuppliedParameterReference(int slot) {
        this.slotNumber = slot;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD | ITERATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        return context.evaluateLocalVariable(slotNumber).head();
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return context.evaluateLocalVariable(slotNumber).iterate();
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        SuppliedParameterReference r = new SuppliedParameterReference(slotNumber);
        ExpressionTool.copyLocationInfo(this, r);
        return r;
    }

    @Override
    public String getExpressionName() {
        return "supplied";
    }
}
