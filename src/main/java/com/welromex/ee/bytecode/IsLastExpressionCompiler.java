package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IsLastExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FocusIterator;

/**
 * Compiler for a test whether the context position is (or, if the condition is false, is not)
 * the last position, such as the predicate [position() = last()].
 */
public class IsLastExpressionCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        boolean condition = ((IsLastExpression) expression).getCondition();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo hasFocus = methodInfo.newLabel("isLastHasFocus");
        LabelInfo isLast = methodInfo.newLabel("isLast");
        LabelInfo end = methodInfo.newLabel("endIsLast");
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getCurrentIterator");
        ga.dup();
        // A null current iterator means there is no focus, so the error is raised before
        // position() would be called on it.
        ga.ifNonNull(hasFocus.label());
        compiler.generateDynamicError("The context item is absent, so position() is undefined", "XPDY0002",
                expression.getLocation(), false);
        methodInfo.placeLabel(hasFocus);
        ga.invokeInstanceMethod(FocusIterator.class, "position");
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getLast");
        // position() is compared with getLast(), and condition decides which outcome yields true.
        // With condition false the test becomes position() != last().
        ga.ifICmp(Generator.EQ, isLast.label());
        ga.push(!condition);
        ga.goTo(end);
        methodInfo.placeLabel(isLast);
        ga.push(condition);
        methodInfo.placeLabel(end);
    }
}
