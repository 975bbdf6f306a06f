package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compiler for a filter expression that is evaluated by looking up an index built over the value of a variable.
 */
public class IndexedFilterExpressionCompiler extends ToIteratorCompiler {

    /**
     * The index is built on first use and looked up by the expression itself, which holds it.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "IndexedFilterExpressionCompiler-Iterator");
        // The expression object itself is held in a static field and is evaluated at run time by
        // its own iterate method with the current context.
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        compiler.getCurrentGenerator().invokeInstanceMethod(Expression.class, "iterate", XPathContext.class);
    }
}
