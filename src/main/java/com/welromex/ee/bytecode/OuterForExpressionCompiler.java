package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compiler for the XQuery "for ... allowing empty" clause in its expression form: when the input is empty, the action is evaluated once with the range variable bound to the empty sequence.
 */
public class OuterForExpressionCompiler extends ToIteratorCompiler {

    /**
     * The iteration, with its special handling of an empty input, is done by the expression itself.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Delegates to the expression's own iterate method on the object that allocateStatic
        // leaves on the stack. The returned iterator is the result.
        visitAnnotation(compiler, "OuterForExpressionCompiler-Iterator");
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        compiler.getCurrentGenerator().invokeInstanceMethod(Expression.class, "iterate", XPathContext.class);
    }
}
