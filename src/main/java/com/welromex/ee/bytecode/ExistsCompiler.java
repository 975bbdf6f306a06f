package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Cardinality;

/**
 * Compile a call on the exists() function: true if the argument has at least one item.
 */
public class ExistsCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression arg = ((SystemFunctionCall) expression).getArg(0);
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // The runtime class name is used, so code compiled by EmptyCompiler is labelled as such.
        visitAnnotation(compiler, getClass().getSimpleName());

        // Only the first item is needed: an argument of at most one item is evaluated as an item,
        // any other as an iterator from which one item is read.
        if (Cardinality.allowsMany(arg.getCardinality())) {
            compiler.compileToIterator(arg);
            // Reading one item means the rest of the sequence need not be evaluated.
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
        } else {
            compiler.compileToItem(arg);
        }
        LabelInfo isEmpty = methodInfo.newLabel("existsEmpty");
        LabelInfo end = methodInfo.newLabel("endExists");
        // A null means the argument is empty, whether it came from next() on an exhausted iterator
        // or from an empty single item.
        ga.ifNull(isEmpty);
        ga.push(true);
        ga.goTo(end);
        methodInfo.placeLabel(isEmpty);
        ga.push(false);
        methodInfo.placeLabel(end);
    }
}
