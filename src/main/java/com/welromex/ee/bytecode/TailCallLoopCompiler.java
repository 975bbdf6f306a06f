package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UnaryExpression;

/**
 * Compiler for the body of a function that contains recursive tail calls to itself. A label is
 * placed at the start of the body; a recursive tail call, compiled by UserFunctionCallCompiler,
 * resets the parameters and jumps back to it, so that the recursion runs as a loop.
 */
public class TailCallLoopCompiler extends ExpressionCompiler {

    /**
     * Selectors for the shared compile routine; any value other than the first three compiles to a
     * boolean.
     */
    private static final int ITEM = 0;
    private static final int ITERATOR = 1;
    private static final int PUSH = 2;
    private static final int BOOLEAN = 3;

    private void compile(CompilerService compiler, Expression expression, int mode) throws CannotCompileException {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Expression body = ((UnaryExpression) expression).getBaseExpression();
        // The enclosing label is saved so that it is restored after this body, leaving tail calls
        // outside the body jumping to their own loop start.
        LabelInfo previous = methodInfo.getTailCallLabel();
        // The label is placed before the body's code, so a jump to it runs the whole body again
        // with the reset parameters.
        methodInfo.setTailCallLabel(methodInfo.placeNewLabel("tailCallLoopStart"));
        try {
            switch (mode) {
                case ITEM:
                    compiler.compileToItem(body);
                    break;
                case ITERATOR:
                    compiler.compileToIterator(body);
                    break;
                case PUSH:
                    compiler.compileToPush(body);
                    break;
                default:
                    compiler.compileToBoolean(body);
                    break;
            }
        } finally {
            // Restored even when compilation fails, so a failed body does not leave the label
            // pointing into abandoned code.
            methodInfo.setTailCallLabel(previous);
        }
    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compile(compiler, expression, ITEM);
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        compile(compiler, expression, ITERATOR);
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        compile(compiler, expression, PUSH);
    }

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        compile(compiler, expression, BOOLEAN);
    }
}
