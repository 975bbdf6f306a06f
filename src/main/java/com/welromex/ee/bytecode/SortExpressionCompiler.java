package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compiler for a sort expression (xsl:sort, or an order by clause), which sorts the items of its input by the values of its sort keys.
 */
public class SortExpressionCompiler extends ToIteratorCompiler {

    /**
     * The sort keys, with their collations and orders, are evaluated and the items sorted by the expression itself.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "SortExpressionCompiler-Iterator");
        // Leaves the expression itself on the stack as the receiver of iterate, so the whole sort
        // runs in the interpreter.
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        compiler.getCurrentGenerator().invokeInstanceMethod(Expression.class, "iterate", XPathContext.class);
    }
}
