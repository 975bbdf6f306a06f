/*
 * Generates bytecode that compares a numeric expression with a fixed long constant and leaves a
 * boolean on the operand stack. The operand's static type picks the strategy. An integer known to
 * fit an int or long is compared as a primitive. Anything else is evaluated to an item, checked
 * for empty and for NaN, and compared as a double, through signum, through a BigDecimal, or
 * through NumericValue.compareTo. Each test jumps to returnTrue when it holds and otherwise
 * reaches returnFalse, and the shared tail turns those labels into a pushed true or false.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.Type;

import java.math.BigDecimal;

import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.NumericValue;

public class CompareToIntegerConstantCompiler extends ToBooleanCompiler {

    /**
     * Generate code to evaluate an expression in a boolean context
     *
     * @param compiler the compilation context
     * @param exp      the expression being compiled
     * @throws CannotCompileException
     *          if code cannot be generated for the expression
     */
    public void compileToBoolean(CompilerService compiler, Expression exp) throws CannotCompileException {
        // The operand, operator token and constant are read from the CompareToIntegerConstant
        // node, so the cast fails for any other expression type.
        Expression n = ((CompareToIntegerConstant)exp).getBaseExpression();
        int operator = ((CompareToIntegerConstant)exp).getComparisonOperator();
        long comparand = ((CompareToIntegerConstant)exp).getComparand();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "CompareToIntegerCompiler");
        visitLineNumber(compiler, ga, exp);

        // Fresh labels are made on each call, so several comparisons compiled into one method get
        // their own targets.
        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");
        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo end = methodInfo.newLabel("endCmpToInt");

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();

        // generate code to put one operand on the stack

        ItemType operandType = n.getItemType();
        // These flags test the operand's static item type, not its runtime value; several can be
        // false at once.
        boolean isDouble = th.isSubType(operandType, BuiltInAtomicType.DOUBLE);
        boolean isFloat = th.isSubType(operandType, BuiltInAtomicType.FLOAT);
        boolean isInteger = th.isSubType(operandType, BuiltInAtomicType.INTEGER);
        // Excluding integers here keeps an integer operand off the decimal path even though
        // integers also pass the decimal subtype test.
        boolean isDecimal = !isInteger && th.isSubType(operandType, BuiltInAtomicType.DECIMAL);
        // Set when the static type is none of the four, which sends the item path to the NaN check
        // and the generic compareTo fallback.
        boolean isUnknownNumeric = !(isDouble || isFloat || isInteger || isDecimal);

        // The int path needs both sides to fit in an int: for example, comparand 5 qualifies,
        // while 3,000,000,000 fails the bound and goes to the long path if the operand fits a
        // long.
        if (isInteger && compiler.isInRangeForInt(n) && Math.abs(comparand) < (1L << 31) - 1) {
            // An empty operand jumps straight to returnFalse instead of leaving a value on the
            // stack.
            compiler.compileToPrimitive(n, Integer.TYPE, new OnEmpty.UnwindAndJump(returnFalse));
            ga.push((int)comparand);
            // Jumps when the translated comparison holds, and falls through to the false tail
            // otherwise; the long path below works the same way.
            ga.ifCmp(Type.INT_TYPE, ValueComparisonCompiler.translateOperator(operator), returnTrue.label());
        } else if (isInteger && compiler.isInRangeForLong(n)) {
            compiler.compileToPrimitive(n, Long.TYPE, new OnEmpty.UnwindAndJump(returnFalse));
            ga.push(comparand);
            ga.ifCmp(Type.LONG_TYPE, ValueComparisonCompiler.translateOperator(operator), returnTrue.label());
        } else {
            compiler.compileToItem(n);

            // Handle NaN comparisons: NaN is unequal to everything, so only the 'ne' operator yields true

            ga.checkClass(NumericValue.class);
            // The item goes in a local because it is read up to three times: for the null test,
            // the NaN test and the comparison.
            int numericVar = methodInfo.allocateLocal(NumericValue.class);
            ga.storeLocal(numericVar);
            // An empty operand makes the comparison false.
            ga.loadLocal(numericVar);
            ga.ifNull(returnFalse.label());
            // Integer and decimal operands cannot be NaN, so only double, float or unknown numeric
            // types need this test.
            if (isUnknownNumeric || isDouble || isFloat) {
                ga.loadLocal(numericVar);
                ga.invokeInstanceMethod(NumericValue.class, "isNaN");
                ga.ifTrue(operator == Token.FNE ? returnTrue: returnFalse);
            }
            if (isDouble || isFloat) {
                double value;
                // The long constant is widened to double so both sides compare as doubles.
                value = comparand;
                ga.loadLocal(numericVar);
                ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
                ga.push(value);
                ga.ifCmp(Type.getType(Double.TYPE), ValueComparisonCompiler.translateOperator(operator), returnTrue.label());
            } else if (isInteger) {
                // A zero constant is compared through signum, which is tested directly against
                // zero. For example, value -4 under less-than gives -1, and the jump to returnTrue
                // is taken.
                if (comparand == 0) {
                    ga.loadLocal(numericVar);
                    ga.invokeInstanceMethod(NumericValue.class, "signum");
                    ga.ifZCmp(ValueComparisonCompiler.translateOperator(operator), returnTrue.label());
                } else {
                    ga.loadLocal(numericVar);
                    ga.push(comparand);
                    // The result of compareTo is then compared with zero using the same operator.
                    // For example, value 3 against constant 7 under less-than gives a negative
                    // result and a jump to returnTrue.
                    ga.invokeInstanceMethod(NumericValue.class, "compareTo", Long.TYPE);
                    ga.ifZCmp(ValueComparisonCompiler.translateOperator(operator), returnTrue.label());
                }
            } else if (th.isSubType(operandType, BuiltInAtomicType.DECIMAL)) {
                ga.loadLocal(numericVar);
                ga.invokeInstanceMethod(NumericValue.class, "getDecimalValue");
                // The BigDecimal is built above the decimal value already on the stack, so
                // compareTo receives the operand as receiver and the constant as argument.
                ga.newInstance(BigDecimal.class);
                ga.dup();
                ga.push(comparand);
                ga.invokeConstructor(BigDecimal.class, Long.TYPE);
                ga.invokeInstanceMethod(BigDecimal.class, "compareTo", BigDecimal.class);
                ga.ifZCmp(ValueComparisonCompiler.translateOperator(operator), returnTrue.label());
            } else {
                ga.loadLocal(numericVar);
                ga.push(comparand);
                ga.invokeInstanceMethod(NumericValue.class, "compareTo", Long.TYPE);
                ga.ifZCmp(ValueComparisonCompiler.translateOperator(operator), returnTrue.label());
            }
            // The local is released only after every path that reads it has been emitted.
            methodInfo.releaseLocal(numericVar);
        }
        // All failed tests fall through to here, and the primitive paths jump here on an empty
        // operand; true is pushed only when a jump lands on returnTrue.
        methodInfo.placeLabel(returnFalse);
        // The false branch jumps over the true push, so each path leaves exactly one boolean on
        // the stack at end.
        ga.push(false);
        ga.goTo(end);
        methodInfo.placeLabel(returnTrue);
        ga.push(true);
        methodInfo.placeLabel(end);
    }

}
