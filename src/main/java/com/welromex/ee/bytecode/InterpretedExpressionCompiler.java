/*
 * Falls back to the interpreter. Each compile method stores the expression object itself as a
 * static and emits a call to its interpreted method (evaluateItem, iterate or process), passing
 * the current context, so evaluation is delegated rather than inlined.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compile any expression as a call on the interpreted code.
 */
public class InterpretedExpressionCompiler extends ToIteratorCompiler {
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        compiler.getCurrentGenerator().invokeInstanceMethod(Expression.class, "evaluateItem", XPathContext.class);
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        compiler.getCurrentGenerator().invokeInstanceMethod(Expression.class, "iterate", XPathContext.class);
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        allocateStatic(compiler, expression);
        // Push mode also needs the destination outputter, which the current method holds as an
        // argument or a local. It is loaded between the expression and the context to match
        // process(Outputter, XPathContext).
        ga.loadArgOrLocal(methodInfo.getOutputterPosition());
        compiler.generateGetContext();
        ga.invokeInstanceMethod(Expression.class, "process", Outputter.class, XPathContext.class);
    }

}
