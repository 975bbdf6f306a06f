/*
 * Generates bytecode that compares a string expression with a fixed string and leaves a boolean on
 * the stack. The operand is evaluated to a single item, and an empty result yields false.
 * Otherwise its string value is compared by codepoint with the constant, and the sign of that
 * result is tested against the operator.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.CompareToConstant;
import net.sf.saxon.expr.CompareToStringConstant;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.value.StringValue;

public class CompareToStringConstantCompiler extends ToBooleanCompiler {

    /**
     * Generate code to evaluate an expression in a boolean context
     *
     * @param compiler the compilation context
     * @param exp      the expression being compiled
     * @throws CannotCompileException
     *          if code cannot be generated for the expression
     */
    public void compileToBoolean(CompilerService compiler, Expression exp) throws CannotCompileException {
        Expression n = ((CompareToConstant)exp).getBaseExpression();
        int operator = ((CompareToConstant)exp).getComparisonOperator();
        String comparand = ((CompareToStringConstant)exp).getComparand();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "CompareToStringCompiler");
        visitLineNumber(compiler, ga, exp);

        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");
        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo end = methodInfo.newLabel("endCmpToString");

        LabelInfo notNull = methodInfo.newLabel("notNullCmpToString");
        compiler.compileToItem(n);
        // The item is duplicated so the null test consumes one copy and the other stays for the
        // comparison.
        ga.dup();
        ga.ifNonNull(notNull.label());
        // On the empty path the leftover copy is popped so the stack is balanced before the jump
        // to returnFalse.
        ga.pop();
        ga.goTo(returnFalse.label());
        methodInfo.placeLabel(notNull);
        ga.checkClass(StringValue.class);
        ga.invokeInstanceMethod(StringValue.class, "getStringValue");
        ga.push(comparand);
        // The sign of the returned int is tested against the operator. For example, "abc" compared
        // with "abc" under equals gives zero and a jump to returnTrue.
        ga.invokeStaticMethod(CodepointCollator.class, "compareCS", CharSequence.class, CharSequence.class);
        ga.ifZCmp(ValueComparisonCompiler.translateOperator(operator), returnTrue.label());

        // fall through for return false
        methodInfo.placeLabel(returnFalse);
        // A failed test falls through to here; the goto skips the true push so only one boolean is
        // left.
        ga.push(false);
        ga.goTo(end);
        methodInfo.placeLabel(returnTrue);
        ga.push(true);
        methodInfo.placeLabel(end);
    }

}
