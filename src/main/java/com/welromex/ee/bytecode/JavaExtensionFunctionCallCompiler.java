package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compiler for a call on a Java method, constructor or field bound as an extension function.
 */
public class JavaExtensionFunctionCallCompiler extends ToIteratorCompiler {

    /**
     * The arguments are converted to the Java types of the target's parameters, the target invoked, and its result converted back, by the call itself; an exception thrown by the target is reported as a dynamic error with the Java class name as its code.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "JavaExtensionFunctionCallCompiler-Iterator");
        // The call expression is held in a static field and its own iterate method is invoked with
        // the dynamic context. The generated code does none of the argument conversion itself.
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        compiler.getCurrentGenerator().invokeInstanceMethod(Expression.class, "iterate", XPathContext.class);
    }
}
