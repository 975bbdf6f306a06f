package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compiler for a partial function application such as f(?, 2).
 */
public class PartialApplyCompiler extends ToItemCompiler {

    /**
     * The function item with the fixed arguments bound is built by the expression itself, from its own evaluated operands.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Delegates to evaluateItem on the object that allocateStatic leaves on the stack, with
        // the current context. The function item returned is the result.
        visitAnnotation(compiler, "PartialApplyCompiler-Item");
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        compiler.getCurrentGenerator().invokeInstanceMethod(Expression.class, "evaluateItem", XPathContext.class);
    }
}
