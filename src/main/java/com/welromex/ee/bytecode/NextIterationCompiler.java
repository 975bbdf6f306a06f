package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.NextIteration;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for xsl:next-iteration within a compiled xsl:iterate: the new values of the parameters
 * are all computed first, then assigned to the parameters' slots, and control jumps back to the
 * top of the loop.
 */
public class NextIterationCompiler extends ToPushCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        WithParam[] params = ((NextIteration) expression).getParameters();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // The jump target is the innermost enclosing xsl:iterate loop label; with none on the
        // stack there is nowhere to jump back to.
        if (methodInfo.getXslIterateLoopLabelStack().isEmpty()) {
            throw new CannotCompileException(expression, "xsl:next-iteration outside a compiled xsl:iterate");
        }
        // All new values are computed before any slot is assigned, because a select expression may
        // read another parameter's old value, as when swapping $a and $b.
        int[] vars = new int[params.length];
        for (int i = 0; i < params.length; i++) {
            compiler.compileToIterator(params[i].getSelectExpression());
            // materialize grounds the value now, so it cannot read a slot that is about to be
            // overwritten.
            ga.invokeInstanceMethod(SequenceIterator.class, "materialize");
            vars[i] = methodInfo.allocateLocal(GroundedValue.class);
            ga.storeLocal(vars[i]);
        }
        for (int i = 0; i < params.length; i++) {
            compiler.generateGetContext();
            ga.push(params[i].getSlotNumber());
            ga.loadLocal(vars[i]);
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
            methodInfo.releaseLocal(vars[i]);
        }
        // peek, not pop: the loop label stays available to other next-iteration instructions in
        // the same loop.
        ga.goTo(methodInfo.getXslIterateLoopLabelStack().peek());
    }
}
