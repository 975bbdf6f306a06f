package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.Expression;

/**
 * Compiler for the "and" operator: true if both operands are true. The second operand is
 * evaluated only if the first does not decide the result.
 */
public class AndExpressionCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        BooleanExpression exp = (BooleanExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo end = methodInfo.newLabel("endAnd");
        compiler.compileToBoolean(exp.getLhsExpression());
        // A false left operand jumps straight to pushing false, so the right operand is never
        // evaluated and cannot raise an error.
        ga.ifFalse(returnFalse);
        compiler.compileToBoolean(exp.getRhsExpression());
        // This skips the push of false. Both paths reach the end label with exactly one boolean on
        // the stack.
        ga.goTo(end);
        methodInfo.placeLabel(returnFalse);
        ga.push(false);
        methodInfo.placeLabel(end);
    }
}
