package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import java.util.function.Predicate;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;

/**
 * Compiler for an axis step such as child::x, applied to the context node
 */
public class AxisExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        AxisExpression axisExp = (AxisExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo absent = methodInfo.newLabel("contextAbsent");
        LabelInfo isNode = methodInfo.newLabel("contextIsNode");
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getContextItem");
        // The null test consumes the copy, so the context item stays on the stack.
        ga.dup();
        ga.ifNull(absent.label());
        ga.dup();
        // On the node branch one copy of the item remains on the stack for iterate.
        ga.ifInstance(NodeInfo.class, isNode);
        // This point is reached only for an item that is present but is not a node.
        compiler.generateDynamicError("The context item for axis step " + axisExp.toShortString() + " is not a node",
                "XPTY0020", expression.getLocation(), true);
        // An absent context item jumps here, past the XPTY0020 error, and raises XPDY0002 instead.
        methodInfo.placeLabel(absent);
        compiler.generateDynamicError("The context item for axis step " + axisExp.toShortString() + " is absent",
                "XPDY0002", expression.getLocation(), false);
        methodInfo.placeLabel(isNode);
        // On entry the context node is on top of the stack, and iterate replaces it with the axis
        // iterator.
        iterate(compiler, axisExp.getAxis(), axisExp.getNodeTest());
    }

    /**
     * Generate code that replaces the node on top of the stack by an iterator over the nodes
     * selected by an axis and node test, starting at that node
     * @param compiler the compiler service
     * @param axis the axis, as defined in AxisInfo
     * @param nodeTest the node test, or null to select all nodes on the axis
     */
    public static void iterate(CompilerService compiler, int axis, NodeTest nodeTest) {
        Generator ga = compiler.getCurrentGenerator();
        ga.checkClass(NodeInfo.class);
        ga.push(axis);
        // A null node test selects every node on the axis, using the one-argument form.
        if (nodeTest == null) {
            ga.invokeInstanceMethod(NodeInfo.class, "iterateAxis", int.class);
        } else {
            // The node test is passed as the Predicate argument of iterateAxis.
            allocateStatic(compiler, nodeTest);
            ga.invokeInstanceMethod(NodeInfo.class, "iterateAxis", int.class, Predicate.class);
        }
    }
}
