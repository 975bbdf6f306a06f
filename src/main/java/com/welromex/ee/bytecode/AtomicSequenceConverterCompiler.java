package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for the conversion of atomic values to a required type (including the conversion of
 * untyped atomic values in function calls). A single value is converted with the converter that was
 * chosen at compile time; a sequence, or a conversion whose converter is chosen only at run time,
 * is evaluated by the interpreter.
 */
public class AtomicSequenceConverterCompiler extends ToIteratorCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        AtomicSequenceConverter asc = (AtomicSequenceConverter) expression;
        Converter converter = asc.getConverter();
        // A converter not chosen statically, or a base that may yield several items, falls back to
        // the interpreter.
        if (converter == null || Cardinality.allowsMany(asc.getBaseExpression().getCardinality())) {
            new InterpretedExpressionCompiler().compileToItem(compiler, expression);
            return;
        }
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo empty = methodInfo.newLabel("ascEmpty");
        LabelInfo end = methodInfo.newLabel("endAsc");
        // The converter is pushed before the value so that it is the receiver of convert.
        allocateStatic(compiler, converter);
        ga.checkClass(Converter.class);
        compiler.compileToItem(asc.getBaseExpression());
        // The null test consumes the copy, so a non-null value stays on the stack for convert.
        ga.dup();
        ga.ifNull(empty.label());
        ga.checkClass(AtomicValue.class);
        ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
        // asAtomic yields the converted value, or raises the conversion failure as an error.
        ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
        ga.goTo(end);
        methodInfo.placeLabel(empty);
        // The stack holds converter, then null. Swap and pop drop the converter and leave null as
        // the empty result.
        ga.swap();
        ga.pop();
        methodInfo.placeLabel(end);
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        AtomicSequenceConverter asc = (AtomicSequenceConverter) expression;
        if (asc.getConverter() == null || Cardinality.allowsMany(asc.getBaseExpression().getCardinality())) {
            new InterpretedExpressionCompiler().compileToIterator(compiler, expression);
        } else {
            // The single converted item, null when the base is empty, is wrapped as an iterator.
            compileToItem(compiler, expression);
            compiler.getCurrentGenerator().invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
        }
    }
}
