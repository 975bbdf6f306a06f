package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;

/**
 * Compiler for the root expression "/": the root of the tree containing the context node
 */
public class RootExpressionCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo notNode = methodInfo.newLabel("rootNotNode");
        LabelInfo isNode = methodInfo.newLabel("rootIsNode");
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getContextItem");
        // Each test consumes the value it checks, so the item is duplicated first to keep a copy
        // for getRoot.
        ga.dup();
        ga.ifNull(notNode.label());
        ga.dup();
        ga.ifInstance(NodeInfo.class, isNode);
        // Reached both for an absent context item and for an item that is not a node; both raise
        // XPTY0020.
        methodInfo.placeLabel(notNode);
        compiler.generateDynamicError("The context item for '/' is not a node", "XPTY0020", expression.getLocation(), true);
        methodInfo.placeLabel(isNode);
        // The cast is still needed because the type test only branched and did not change the
        // static type on the stack.
        ga.checkClass(NodeInfo.class);
        ga.invokeInstanceMethod(NodeInfo.class, "getRoot");
    }
}
