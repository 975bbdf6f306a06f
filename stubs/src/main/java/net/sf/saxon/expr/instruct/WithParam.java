// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/** An actual parameter of a template call: its name and the expression giving its value. */
public class WithParam {

    private final StructuredQName variableQName;
    private final Expression select;
    private int slotNumber = -1;

    public WithParam(StructuredQName variableQName, Expression select) {
        this.variableQName = variableQName;
        this.select = select;
    }

    public StructuredQName getVariableQName() {
        return variableQName;
    }

    /** The slot of the parameter in the called stack frame (used by xsl:next-iteration). */
    public int getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public Expression getSelectExpression() {
        return select;
    }

    /** The stand-in does no static type checking, so a value is never known to be checked already. */
    public boolean isTypeChecked() {
        return false;
    }

    public Sequence getSelectValue(XPathContext context) throws XPathException {
        return select.iterate(context).materialize();
    }
}
