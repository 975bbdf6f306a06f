package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for arithmetic expressions (+, -, *, div, idiv, mod) whose calculator has been chosen
 * from the static types of the operands. If either operand is empty, the result is empty.
 * An expression whose calculator is decided only at run time is evaluated by the interpreter.
 */
public class ArithmeticCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        ArithmeticExpression arith = (ArithmeticExpression) expression;
        Calculator calculator = arith.getCalculator();
        // With no calculator chosen at compile time, the whole expression is handed to the
        // interpreter.
        if (calculator == null) {
            new InterpretedExpressionCompiler().compileToItem(compiler, expression);
            return;
        }
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo empty1 = methodInfo.newLabel("arithEmpty1");
        LabelInfo empty2 = methodInfo.newLabel("arithEmpty2");
        LabelInfo end = methodInfo.newLabel("endArith");
        // A null test is generated only where the static cardinality allows an empty operand;
        // otherwise the operand is taken to be non-null.
        boolean lhsEmpty = Cardinality.allowsZero(arith.getLhsExpression().getCardinality());
        boolean rhsEmpty = Cardinality.allowsZero(arith.getRhsExpression().getCardinality());

        // The calculator is pushed first so that it sits under both operands as the receiver of
        // compute.
        allocateStatic(compiler, calculator);
        ga.checkClass(Calculator.class);
        compiler.compileToItem(arith.getLhsExpression());
        if (lhsEmpty) {
            // The null test consumes the copy, so a non-null value stays on the stack for compute.
            ga.dup();
            ga.ifNull(empty1.label());
        }
        ga.checkClass(AtomicValue.class);
        compiler.compileToItem(arith.getRhsExpression());
        if (rhsEmpty) {
            ga.dup();
            ga.ifNull(empty2.label());
        }
        ga.checkClass(AtomicValue.class);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(Calculator.class, "compute", AtomicValue.class, AtomicValue.class, XPathContext.class);
        if (lhsEmpty || rhsEmpty) {
            // The normal result jumps over the empty-operand handlers, which expect different
            // stack depths.
            ga.goTo(end);
            if (rhsEmpty) {
                // stack: calculator, value, null
                methodInfo.placeLabel(empty2);
                // These three pops remove the null right operand, the left value and the
                // calculator.
                ga.pop();
                ga.pop();
                ga.pop();
                // This jump is needed because the empty1 handler expects two entries on the stack,
                // not zero.
                if (lhsEmpty) {
                    ga.pushNull();
                    ga.goTo(end);
                }
            }
            if (lhsEmpty) {
                // stack: calculator, null
                methodInfo.placeLabel(empty1);
                // These two pops remove the null left operand and the calculator.
                ga.pop();
                ga.pop();
            }
            // This one push supplies the empty result for empty1, and also for empty2 when only
            // the right operand may be empty.
            ga.pushNull();
            methodInfo.placeLabel(end);
        }
    }
}
