// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Assignation;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.CallTemplate;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.trans.XPathException;

import java.util.List;

public class ExpressionTool {

    /** Action applied to each node of an expression tree; returning true stops the walk. */
    @FunctionalInterface
    public interface ExpressionAction {
        boolean process(Expression expression, Object result) throws XPathException;
    }

    private ExpressionTool() {
    }

    public static void copyLocationInfo(Expression from, Expression to) {
        if (from != null && to != null && from != to) {
            to.setLocation(from.getLocation());
        }
    }

    public static Expression makePathExpression(Expression start, Expression step) {
        return new SlashExpression(start, step);
    }

    public static Sequence eagerEvaluate(Expression exp, XPathContext context) throws XPathException {
        return exp.iterate(context).materialize();
    }

    public static boolean effectiveBooleanValue(SequenceIterator iterator) throws XPathException {
        Item first = iterator.next();
        if (first == null) {
            return false;
        }
        if (first instanceof NodeInfo) {
            iterator.close();
            return true;
        }
        if (iterator.next() != null) {
            ebvError("a sequence of two or more items starting with an atomic value");
        }
        return first.effectiveBooleanValue();
    }

    public static boolean effectiveBooleanValue(Item item) throws XPathException {
        return item != null && item.effectiveBooleanValue();
    }

    public static void ebvError(String reason) throws XPathException {
        throw new XPathException("Effective boolean value is not defined for " + reason, "FORG0006");
    }

    public static void ebvError(String reason, Expression cause) throws XPathException {
        XPathException err = new XPathException("Effective boolean value is not defined for " + reason, "FORG0006");
        if (cause != null) {
            err.setLocation(cause.getLocation());
        }
        throw err;
    }

    public static boolean processExpressionTree(Expression root, Object result, ExpressionAction action)
            throws XPathException {
        if (action.process(root, result)) {
            return true;
        }
        for (Operand o : root.operands()) {
            if (processExpressionTree(o.getChildExpression(), result, action)) {
                return true;
            }
        }
        return false;
    }

    /** Gives each variable bound in the tree a slot in the frame, from nextFree on; returns the next free slot. */
    public static int allocateSlots(Expression exp, int nextFree, SlotManager frame) {
        if (exp instanceof Assignation) {
            Assignation a = (Assignation) exp;
            a.setSlotNumber(nextFree);
            if (frame != null) {
                frame.allocateSlotNumber(a.getVariableQName());
            }
            nextFree++;
        }
        for (Operand o : exp.operands()) {
            nextFree = allocateSlots(o.getChildExpression(), nextFree, frame);
        }
        return nextFree;
    }

    /** The stand-in has no separate component-body optimizer: the body is optimized like any expression. */
    public static Expression optimizeComponentBody(Expression body, Compilation compilation, ExpressionVisitor visitor,
                                                   ContextItemStaticInfo cisi, boolean extractGlobals)
            throws XPathException {
        return body.optimize(visitor, cisi);
    }

    public static void gatherCalledFunctions(Expression exp, List<UserFunction> list) {
        if (exp instanceof UserFunctionCall) {
            UserFunction f = ((UserFunctionCall) exp).getFunction();
            if (f != null && !list.contains(f)) {
                list.add(f);
            }
        }
        for (Operand o : exp.operands()) {
            gatherCalledFunctions(o.getChildExpression(), list);
        }
    }

    public static boolean changesXsltContext(Expression exp) {
        if (exp instanceof ApplyTemplates || exp instanceof CallTemplate) {
            return true;
        }
        for (Operand o : exp.operands()) {
            if (changesXsltContext(o.getChildExpression())) {
                return true;
            }
        }
        return false;
    }

    public static int expressionSize(Expression exp) {
        int size = 1;
        for (Operand o : exp.operands()) {
            size += expressionSize(o.getChildExpression());
        }
        return size;
    }

    /** True if the expression depends on the focus (context item, position, size or document). */
    public static boolean dependsOnFocus(Expression exp) {
        return (exp.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0;
    }

    public static boolean dependsOnVariable(Expression exp, Binding[] bindingList) {
        if (exp instanceof VariableReference) {
            Binding b = ((VariableReference) exp).getBinding();
            for (Binding binding : bindingList) {
                if (b == binding) {
                    return true;
                }
            }
        }
        for (Operand o : exp.operands()) {
            if (dependsOnVariable(o.getChildExpression(), bindingList)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsLocalVariableReference(Expression exp) {
        if (exp instanceof LocalVariableReference) {
            return true;
        }
        for (Operand o : exp.operands()) {
            if (containsLocalVariableReference(o.getChildExpression())) {
                return true;
            }
        }
        return false;
    }

    /** True if, between the reference and its binding, the reference lies in an operand that is evaluated repeatedly. */
    public static boolean isLoopingReference(VariableReference reference, Binding binding) {
        Expression child = reference;
        Expression parent = reference.getParentExpression();
        while (parent != null && parent != binding) {
            for (Operand o : parent.operands()) {
                if (o.getChildExpression() == child && o.isEvaluatedRepeatedly()) {
                    return true;
                }
            }
            child = parent;
            parent = parent.getParentExpression();
        }
        return false;
    }

    /** The nearest ancestor that sets a new focus for the expression, or null. */
    public static Expression getFocusSettingContainer(Expression exp) {
        Expression child = exp;
        Expression parent = exp.getParentExpression();
        while (parent != null) {
            for (Operand o : parent.operands()) {
                if (o.getChildExpression() == child && !o.hasSameFocus()) {
                    return parent;
                }
            }
            child = parent;
            parent = parent.getParentExpression();
        }
        return null;
    }

    public static void rebindVariableReferences(Expression exp, Binding oldBinding, Binding newBinding) {
        if (exp instanceof VariableReference) {
            if (((VariableReference) exp).getBinding() == oldBinding) {
                ((VariableReference) exp).fixup(newBinding);
            }
        } else {
            for (Operand o : exp.operands()) {
                rebindVariableReferences(o.getChildExpression(), oldBinding, newBinding);
            }
        }
    }

    /** Removes the posture-and-sweep data that streamability analysis leaves on each node. */
    public static void clearStreamabilityData(Expression exp) {
        exp.setExtraProperty("P+S", null);
        for (Operand o : exp.operands()) {
            clearStreamabilityData(o.getChildExpression());
        }
    }
}
