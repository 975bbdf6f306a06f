package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Generates code that delegates to an already generated GeneratedCode object, which is held in a
 * static field of the class being built.
 */
public class CompiledExpressionCompiler extends ExpressionCompiler {

    /**
     * Generate code to evaluate an expression in a sequence context
     *
     * @param compiler the compilation context
     * @param exp      the expression being compiled
     * @throws CannotCompileException
     *          if code cannot be generated for the expression
     */
    public void compileToIterator(CompilerService compiler, Expression exp) throws CannotCompileException {
        CompiledExpression ce = (CompiledExpression)exp;
        Generator ga = compiler.getCurrentGenerator();
        // The GeneratedCode instance is made reachable from the new class before its method is
        // called, so its reference is on the stack as the receiver.
        allocateStatic(compiler, ce.getGeneratedCode());
        compiler.generateGetContext();
        // The stack holds the receiver and then the context, matching the order of the
        // iterate(XPathContext) signature.
        ga.invokeInstanceMethod(GeneratedCode.class, "iterate", XPathContext.class);

    }

    /**
     * Generate code to evaluate an expression in a single-item context
     *
     * @param compiler the compilation context
     * @param exp      the expression being compiled
     * @throws CannotCompileException
     *          if code cannot be generated for the expression
     */
    public void compileToItem(CompilerService compiler, Expression exp) throws CannotCompileException {
        CompiledExpression ce = (CompiledExpression)exp;
        Generator ga = compiler.getCurrentGenerator();
        allocateStatic(compiler, ce.getGeneratedCode());
        compiler.generateGetContext();
        ga.invokeInstanceMethod(GeneratedCode.class, "evaluateItem", XPathContext.class);
    }

    /**
     * Generate code to evaluate an expression in a boolean context
     *
     * @param compiler the compilation context
     * @param exp      the expression being compiled
     * @throws CannotCompileException
     *          if code cannot be generated for the expression
     */
    public void compileToBoolean(CompilerService compiler, Expression exp) throws CannotCompileException {
        CompiledExpression ce = (CompiledExpression)exp;
        Generator ga = compiler.getCurrentGenerator();
        allocateStatic(compiler, ce.getGeneratedCode());
        compiler.generateGetContext();
        ga.invokeInstanceMethod(GeneratedCode.class, "effectiveBooleanValue", XPathContext.class);
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression exp) throws CannotCompileException {
        CompiledExpression ce = (CompiledExpression)exp;
        Generator ga = compiler.getCurrentGenerator();
        allocateStatic(compiler, ce.getGeneratedCode());
        // The outputter must be pushed before the context to match the argument order of
        // process(Outputter, XPathContext).
        compiler.generateGetOutputter();
        compiler.generateGetContext();
        ga.invokeInstanceMethod(GeneratedCode.class, "process", Outputter.class, XPathContext.class);
    }

}
