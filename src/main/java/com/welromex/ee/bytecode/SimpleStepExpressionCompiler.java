package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SimpleStepExpression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.EmptyIterator;

/**
 * Compiler for a path expression whose start is a single node (or empty) and whose step is an
 * axis step: the axis is iterated directly from the start node, with no mapping iterator. Other
 * steps are compiled as for any path expression.
 */
public class SimpleStepExpressionCompiler extends SlashExpressionCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expr) throws CannotCompileException {
        SimpleStepExpression path = (SimpleStepExpression) expr;
        // Only an axis step can be iterated directly from the start node; any other step goes
        // through the general path compilation.
        if (!(path.getStep() instanceof AxisExpression)) {
            super.compileToIterator(compiler, expr);
            return;
        }
        AxisExpression step = (AxisExpression) path.getStep();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo empty = methodInfo.newLabel("simpleStepEmpty");
        LabelInfo isNode = methodInfo.newLabel("simpleStepNode");
        LabelInfo end = methodInfo.newLabel("endSimpleStep");
        // The start is compiled as a single item, so this applies only where the start is at most
        // one node.
        compiler.compileToItem(path.getStart());
        ga.dup();
        ga.ifNull(empty.label());
        ga.dup();
        ga.ifInstance(NodeInfo.class, isNode);
        // Reached when the start is a non-null item that is not a node.
        compiler.generateDynamicError("The start of a path expression must be a node", "XPTY0019",
                expr.getLocation(), true);
        methodInfo.placeLabel(isNode);
        AxisExpressionCompiler.iterate(compiler, step.getAxis(), step.getNodeTest());
        ga.goTo(end);
        // The null start is still on the stack and is popped here, so both branches end with just
        // one iterator on the stack.
        methodInfo.placeLabel(empty);
        ga.pop();
        ga.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
        methodInfo.placeLabel(end);
    }
}
