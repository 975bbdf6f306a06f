// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

import java.util.Arrays;

// Common part of let, for and quantified expressions: a range variable bound to the value (or
// each item) of a sequence, and an action in which it is in scope.
public abstract class Assignation extends Expression implements LocalBinding {

    private final Operand sequenceOp;
    private final Operand actionOp;
    protected int slotNumber = -999;
    protected StructuredQName variableName;
    protected SequenceType requiredType;
    protected boolean isIndexedVariable = false;

    public Assignation() {
        sequenceOp = new Operand(this, null, OperandRole.SAME_FOCUS_ACTION);
        actionOp = new Operand(this, null, OperandRole.SAME_FOCUS_ACTION);
    }

    public Operand getSequenceOp() {
        return sequenceOp;
    }

    public Operand getActionOp() {
        return actionOp;
    }

    public Expression getSequence() {
        return sequenceOp.getChildExpression();
    }

    public void setSequence(Expression sequence) {
        sequenceOp.setChildExpression(sequence);
    }

    public Expression getAction() {
        return actionOp.getChildExpression();
    }

    public void setAction(Expression action) {
        actionOp.setChildExpression(action);
    }

    @Override
    public Iterable<Operand> operands() {
        return Arrays.asList(sequenceOp, actionOp);
    }

    @Override
    public StructuredQName getVariableQName() {
        return variableName;
    }

    public void setVariableQName(StructuredQName variableName) {
        this.variableName = variableName;
    }

    public String getVariableName() {
        return variableName == null ? "zz:var" : variableName.getDisplayName();
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public void setRequiredType(SequenceType requiredType) {
        this.requiredType = requiredType;
    }

    @Override
    public int getLocalSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    @Override
    public void setIndexedVariable() {
        isIndexedVariable = true;
    }

    public boolean isIndexedVariable() {
        return isIndexedVariable;
    }

    @Override
    public Sequence evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(slotNumber);
    }

    protected void copyBindingTo(Assignation other) {
        other.slotNumber = slotNumber;
        other.variableName = variableName;
        other.requiredType = requiredType;
        other.isIndexedVariable = isIndexedVariable;
        other.setLocation(getLocation());
        other.setRetainedStaticContext(getRetainedStaticContext());
    }
}
