package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.TailIterator;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for an expression that selects the items of a sequence from a given position onwards,
 * such as $s[position() gt 1]
 */
public class TailExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        TailExpression tail = (TailExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        compiler.compileToIterator(tail.getBaseExpression());
        // The start is a 1-based position: for $s[position() gt 1] it is 2, so only the first item
        // is skipped.
        ga.push(tail.getStart());
        ga.invokeStaticMethod(TailIterator.class, "make", SequenceIterator.class, int.class);
    }
}
