package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compiler for a simple attribute reference on the context node, such as @code.
 */
public class AttributeGetterCompiler extends ToItemCompiler {

    /**
     * The attribute value is read from the context node by the expression itself, which raises the errors for an absent or non-node context item.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "AttributeGetterCompiler-Item");
        // The expression itself is pushed as the receiver of evaluateItem, with the current
        // context as its argument.
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        compiler.getCurrentGenerator().invokeInstanceMethod(Expression.class, "evaluateItem", XPathContext.class);
    }
}
