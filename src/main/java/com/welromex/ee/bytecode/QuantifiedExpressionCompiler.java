package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for the quantified expressions "some" and "every". Each item of the input is bound in
 * turn to the range variable, and the condition is evaluated; the loop stops as soon as the result
 * is known.
 */
public class QuantifiedExpressionCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        QuantifiedExpression q = (QuantifiedExpression) expression;
        boolean every = q.getOperator() == Token.EVERY;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo exhausted = methodInfo.newLabel("quantExhausted");
        LabelInfo decided = methodInfo.newLabel("quantDecided");
        LabelInfo end = methodInfo.newLabel("endQuant");

        compiler.compileToIterator(q.getSequence());
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iterVar);

        LabelInfo loop = methodInfo.placeNewLabel("quantLoop");
        ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // dup keeps a copy to test for null. At exhausted, the remaining null is popped.
        ga.dup();
        ga.ifNull(exhausted.label());
        // bind the item to the range variable: context.setLocalVariable(slot, item)
        compiler.generateGetContext();
        // The swaps turn item and context into context, slot and item, the order setLocalVariable
        // takes.
        ga.swap();
        ga.push(q.getLocalSlotNumber());
        ga.swap();
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        compiler.compileToBoolean(q.getAction());
        // "every" stops at the first false action, "some" at the first true one.
        if (every) {
            ga.ifFalse(decided);
        } else {
            ga.ifTrue(decided);
        }
        ga.goTo(loop);

        methodInfo.placeLabel(exhausted);
        ga.pop();
        // Reaching the end means no item decided the result, so every gives true and some gives
        // false. This also covers an empty input.
        ga.push(every);
        ga.goTo(end);
        methodInfo.placeLabel(decided);
        // An early stop gives the opposite value: false for every, true for some.
        ga.push(!every);
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(iterVar);
    }
}
