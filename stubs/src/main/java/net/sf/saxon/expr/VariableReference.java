// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

// A reference to a variable; its value comes from the binding it is bound to.
public abstract class VariableReference extends Expression {

    protected Binding binding;
    protected SequenceType staticType;
    protected GroundedValue constantValue;
    private int staticSpecialProperties;

    public VariableReference(Binding binding) {
        this.binding = binding;
    }

    public Binding getBinding() {
        return binding;
    }

    public void fixup(Binding newBinding) {
        this.binding = newBinding;
        resetLocalStaticProperties();
    }

    public StructuredQName getVariableName() {
        return binding == null ? null : binding.getVariableQName();
    }

    // Records what is known statically about the variable's value.
    public void setStaticType(SequenceType type, GroundedValue value, int properties) {
        this.staticType = type;
        this.constantValue = value;
        this.staticSpecialProperties = properties;
        resetLocalStaticProperties();
    }

    public Sequence evaluateVariable(XPathContext context) throws XPathException {
        return binding.evaluateVariable(context);
    }

    @Override
    public ItemType getItemType() {
        return staticType == null ? AnyItemType.getInstance() : staticType.getPrimaryType();
    }

    @Override
    protected int computeCardinality() {
        return staticType == null ? StaticProperty.ALLOWS_ZERO_OR_MORE : staticType.getCardinality();
    }

    @Override
    protected int computeSpecialProperties() {
        return staticSpecialProperties;
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD | ITERATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        return evaluateVariable(context).head();
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return evaluateVariable(context).iterate();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VariableReference && ((VariableReference) other).binding == binding && binding != null;
    }

    @Override
    protected int computeHashCode() {
        return binding == null ? 73619830 : binding.hashCode();
    }

    @Override
    public String toShortString() {
        StructuredQName name = getVariableName();
        return "$" + (name == null ? "$" : name.getDisplayName());
    }

    @Override
    public String getExpressionName() {
        return "varRef";
    }

    @Override
    public String getStreamerName() {
        return "VariableReference";
    }
}
