package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compiler for the unary minus operator.
 */
public class NegateExpressionCompiler extends ToItemCompiler {

    /**
     * The operand is evaluated and negated by the expression itself, which applies the numeric promotion rules (and, in backwards compatibility mode, converts the operand to a number).
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Delegates to evaluateItem, called on the expression object that allocateStatic leaves on
        // the stack, with the current context as the argument.
        visitAnnotation(compiler, "NegateExpressionCompiler-Item");
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        compiler.getCurrentGenerator().invokeInstanceMethod(Expression.class, "evaluateItem", XPathContext.class);
    }
}
