package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for "$x intersect E" where $x is a single node (or empty): the result is $x if the node
 * is among the nodes selected by E, and is empty otherwise.
 */
public class SingletonIntersectExpressionCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        BinaryExpression exp = (BinaryExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo notFound = methodInfo.newLabel("siNotFound");
        LabelInfo found = methodInfo.newLabel("siFound");
        LabelInfo end = methodInfo.newLabel("endSI");

        compiler.compileToItem(exp.getLhsExpression());
        ga.dup();
        // An empty left operand jumps straight to the end with its null as the result, so the
        // right operand is never evaluated.
        ga.ifNull(end.label());
        ga.checkClass(NodeInfo.class);
        int nodeVar = methodInfo.allocateLocal(NodeInfo.class);
        ga.storeLocal(nodeVar);
        compiler.compileToIterator(exp.getRhsExpression());
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iterVar);

        // The right operand is read until the node is found or the iterator is exhausted, so the
        // cost grows with the position of the match.
        LabelInfo loop = methodInfo.placeNewLabel("siLoop");
        ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();
        ga.ifNull(notFound.label());
        ga.checkClass(NodeInfo.class);
        ga.loadLocal(nodeVar);
        // compareOrder returns zero only for the same node, so this tests node identity, not equal
        // values.
        ga.invokeInstanceMethod(NodeInfo.class, "compareOrder", NodeInfo.class);
        ga.ifZCmp(Generator.EQ, found.label());
        ga.goTo(loop);

        methodInfo.placeLabel(notFound);
        // The exhausted iterator's null is replaced by a fresh null, so both exits leave one
        // reference on the stack.
        ga.pop();
        ga.pushNull();
        ga.goTo(end);
        methodInfo.placeLabel(found);
        // Loaded again because the compared item was consumed by compareOrder.
        ga.loadLocal(nodeVar);
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(nodeVar);
        methodInfo.releaseLocal(iterVar);
    }
}
