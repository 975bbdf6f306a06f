package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.Expression;

/**
 * Compiler for the "or" operator: true if either operand is true. The second operand is
 * evaluated only if the first does not decide the result.
 */
public class OrExpressionCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        BooleanExpression exp = (BooleanExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");
        LabelInfo end = methodInfo.newLabel("endOr");
        compiler.compileToBoolean(exp.getLhsExpression());
        // When the left operand is true, the right one is never evaluated, so its errors and side
        // effects do not occur.
        ga.ifTrue(returnTrue);
        // Otherwise the right operand's value is itself the result.
        compiler.compileToBoolean(exp.getRhsExpression());
        ga.goTo(end);
        methodInfo.placeLabel(returnTrue);
        // ifTrue consumed the left value, so true must be pushed to match the other path.
        ga.push(true);
        methodInfo.placeLabel(end);
    }
}
