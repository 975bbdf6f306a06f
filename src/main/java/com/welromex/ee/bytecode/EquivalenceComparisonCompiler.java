package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compiler for the equivalence comparison used in switch expressions and in distinct grouping, where NaN equals NaN and values of incomparable types are unequal.
 */
public class EquivalenceComparisonCompiler extends ToBooleanCompiler {

    /**
     * The comparison, with its collation and the rules for empty operands, is done by the expression itself.
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        // This is visible only when byte code display is on.
        visitAnnotation(compiler, "EquivalenceComparisonCompiler-Boolean");
        // The expression is held in a static field and acts as the receiver. The context is pushed
        // after it as the single argument to effectiveBooleanValue().
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        compiler.getCurrentGenerator().invokeInstanceMethod(Expression.class, "effectiveBooleanValue", XPathContext.class);
    }
}
