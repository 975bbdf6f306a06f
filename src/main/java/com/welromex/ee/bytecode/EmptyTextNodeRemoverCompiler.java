package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UnaryExpression;

/**
 * Compiler for the removal of zero-length text nodes from the content of a node constructor.
 * In pull mode, the sequence is filtered by the expression itself.
 */
public class EmptyTextNodeRemoverCompiler extends InterpretedExpressionCompiler {

    /**
     * In push mode the operand is pushed directly: the outputter building the new node ignores zero-length text nodes itself.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Only push mode bypasses the expression. In the other modes, the expression itself must
        // still filter out the zero-length text nodes.
        compiler.compileToPush(((UnaryExpression) expression).getBaseExpression());
    }
}
