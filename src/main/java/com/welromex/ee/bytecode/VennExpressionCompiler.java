package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.Token;

/**
 * Compiler for the node set operators union, intersect and except. The merge of the two
 * operands into document order is done by the expression.
 */
public class VennExpressionCompiler extends InterpretedExpressionCompiler {

    /**
     * A union is non-empty if either operand is non-empty, so its effective boolean value is
     * the "or" of those of its operands; the other operators are evaluated in full
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        VennExpression venn = (VennExpression) expression;
        // Intersect and except can be empty even when both operands are non-empty. So there is no
        // shortcut for them, and the whole expression is evaluated.
        if (venn.getOperator() != Token.UNION) {
            super.compileToBoolean(compiler, expression);
            return;
        }
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo returnTrue = methodInfo.newLabel("unionNonEmpty");
        LabelInfo end = methodInfo.newLabel("endUnionEBV");
        compiler.compileToBoolean(venn.getLhsExpression());
        // If the left operand is non-empty, the right operand is never evaluated.
        ga.ifTrue(returnTrue);
        compiler.compileToBoolean(venn.getRhsExpression());
        // The right operand's boolean is left on the stack as the result. Both paths therefore end
        // with exactly one int on the stack.
        ga.goTo(end);
        methodInfo.placeLabel(returnTrue);
        ga.push(true);
        methodInfo.placeLabel(end);
    }
}
