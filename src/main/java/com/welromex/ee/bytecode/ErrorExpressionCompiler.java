package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XmlProcessingException;

/**
 * Compiler for an expression that always fails: a static error that is to be reported only if the
 * expression is evaluated. The generated code throws the error.
 */
public class ErrorExpressionCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        // The exception is held in a static field. The cast gives it the type that the
        // getXPathException() call needs.
        allocateStatic(compiler, ((ErrorExpression) expression).getException());
        ga.checkClass(XmlProcessingException.class);
        ga.invokeInstanceMethod(XmlProcessingException.class, "getXPathException");
        // The error is thrown only when this code runs, never when the expression is compiled.
        ga.throwException();
        // not reached: the item that the caller expects
        ga.pushNull();
    }
}
