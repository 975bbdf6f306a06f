package com.welromex.ee.bytecode.util;

import net.sf.saxon.expr.Expression;

/**
 * Exception thrown when an expression cannot be compiled to byte code. The caller then falls back
 * to the interpreter. A recoverable exception is one that is expected (such as a limit being
 * reached) and is not reported.
 */
public class CannotCompileException extends Exception {

    private Expression expression;
    private boolean recoverable;

    /**
     * Like the next two constructors, this leaves recoverable false, so the failure is reported.
     */
    public CannotCompileException() {
        super("Cannot compile expression");
    }

    public CannotCompileException(Expression expression) {
        // The expression must be non-null here, because its name is read to build the message.
        super("Cannot compile " + expression.getExpressionName() + " expression");
        this.expression = expression;
    }

    public CannotCompileException(Expression expression, String message) {
        super(message);
        this.expression = expression;
    }

    /**
     * This is the only way to make the exception recoverable. The expression is left null.
     */
    public CannotCompileException(String message, boolean recoverable) {
        super(message);
        this.recoverable = recoverable;
    }

    /**
     * Get the expression that could not be compiled
     * @return the expression, or null if not known
     */
    public Expression getExpression() {
        return expression;
    }

    /**
     * Ask whether the failure is expected, and should be handled silently
     * @return true if the exception is recoverable
     */
    public boolean isRecoverable() {
        return recoverable;
    }
}
