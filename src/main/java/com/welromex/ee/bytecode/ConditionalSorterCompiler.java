package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.ConditionalSorter;

/**
 * Compiler for a conditional sort into document order: the sort is done only if the condition,
 * evaluated at run time, is true; otherwise the unsorted sequence is delivered.
 */
public class ConditionalSorterCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        ConditionalSorter cs = (ConditionalSorter) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo noSort = methodInfo.newLabel("noSort");
        LabelInfo end = methodInfo.newLabel("endConditionalSort");
        // The condition is evaluated first, before either iterator is built.
        compiler.compileToBoolean(cs.getCondition());
        ga.ifFalse(noSort);
        compiler.compileToIterator(cs.getDocumentSorter());
        ga.goTo(end);
        methodInfo.placeLabel(noSort);
        // The unsorted path evaluates the sorter's own input, so both branches deliver the same
        // items and leave one iterator on the stack.
        compiler.compileToIterator(cs.getDocumentSorter().getBaseExpression());
        methodInfo.placeLabel(end);
    }
}
