// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

// A link from a parent expression to one of its children, with the child's role.
public class Operand implements ExpressionOwner {

    private final Expression parentExpression;
    private Expression childExpression;
    private OperandRole role;

    public Operand(Expression parentExpression, Expression childExpression, OperandRole role) {
        this.parentExpression = parentExpression;
        this.role = role;
        setChildExpression(childExpression);
    }

    public Expression getParentExpression() {
        return parentExpression;
    }

    public Expression getChildExpression() {
        return childExpression;
    }

    public void setChildExpression(Expression childExpression) {
        if (childExpression != this.childExpression) {
            this.childExpression = childExpression;
            if (parentExpression != null) {
                parentExpression.adoptChildExpression(childExpression);
            }
        }
    }

    public OperandRole getOperandRole() {
        return role;
    }

    public void setOperandRole(OperandRole role) {
        this.role = role;
    }

    public OperandUsage getUsage() {
        return role.getUsage();
    }

    public void setUsage(OperandUsage usage) {
        role = new OperandRole(role.getProperties(), usage, role.getRequiredType());
    }

    public boolean hasSameFocus() {
        return role.hasSameFocus();
    }

    public void typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        setChildExpression(childExpression.typeCheck(visitor, contextInfo));
    }

    public SequenceType getRequiredType() {
        return role.getRequiredType();
    }

    public boolean hasSpecialFocusRules() {
        return role.hasSpecialFocusRules();
    }

    public boolean isInChoiceGroup() {
        return role.isInChoiceGroup();
    }

    public boolean isEvaluatedRepeatedly() {
        return role.isEvaluatedRepeatedly();
    }

    public boolean setsNewFocus() {
        return role.setsNewFocus();
    }

    // The usage implied by a declared type: atomic values are absorbed, functions inspected,
    // and nodes (or arbitrary items) navigated.
    public static OperandUsage typeDeterminedUsage(ItemType type) {
        if (type.isPlainType()) {
            return OperandUsage.ABSORPTION;
        } else if (type instanceof FunctionItemType) {
            return OperandUsage.INSPECTION;
        } else {
            return OperandUsage.NAVIGATION;
        }
    }
}
