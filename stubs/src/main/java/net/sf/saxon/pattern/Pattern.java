// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;

/** A pattern: tests whether an item matches. */
public abstract class Pattern extends Expression {

    private double priority = 0.5;
    private boolean recoverable = true;

    public abstract boolean matches(Item item, XPathContext context) throws XPathException;

    /** Does the node match, given the anchor node that the pattern is relative to? */
    public boolean matchesBeneathAnchor(NodeInfo node, NodeInfo anchor, XPathContext context) throws XPathException {
        return matches(node, context);
    }

    @Override
    public abstract ItemType getItemType();

    public UType getUType() {
        return getItemType().getUType();
    }

    public double getDefaultPriority() {
        return priority;
    }

    public void setPriority(double priority) {
        this.priority = priority;
    }

    public void setRecoverable(boolean recoverable) {
        this.recoverable = recoverable;
    }

    public boolean isRecoverable() {
        return recoverable;
    }

    public boolean isMotionless() {
        return true;
    }

    @Override
    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    @Override
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return matches(context.getContextItem(), context);
    }

    public static boolean patternContainsVariable(Pattern pattern) {
        return containsVariable(pattern);
    }

    private static boolean containsVariable(Expression exp) {
        for (Operand o : exp.operands()) {
            Expression child = o.getChildExpression();
            if (child instanceof VariableReference || containsVariable(child)) {
                return true;
            }
        }
        return false;
    }
}
