// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

// A reference to a global variable. A binding slot of -1 means the variable is fixed at compile
// time; otherwise it is found through the current component's bindings.
public class GlobalVariableReference extends VariableReference {

    private int bindingSlot = -1;

    public GlobalVariableReference(GlobalVariable var) {
        super(var);
    }

    public int getBindingSlot() {
        return bindingSlot;
    }

    @Override
    public Sequence evaluateVariable(XPathContext context) throws XPathException {
        if (bindingSlot >= 0) {
            Component target = context.getTargetComponent(bindingSlot);
            return ((GlobalVariable) target.getActor()).evaluateVariable(context, target);
        }
        return binding.evaluateVariable(context);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        GlobalVariableReference ref = new GlobalVariableReference((GlobalVariable) binding);
        ref.bindingSlot = bindingSlot;
        ref.staticType = staticType;
        ref.constantValue = constantValue;
        ExpressionTool.copyLocationInfo(this, ref);
        return ref;
    }
}
