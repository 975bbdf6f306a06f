package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.value.AtomicValue;

/**
 * Compiler for cast expressions ("E cast as T"). The atomized operand is converted with the
 * converter chosen from its static type; when that is not known, the converter is chosen at run
 * time from the type of the value, and a type error is raised if there is none. An empty operand
 * gives an empty result if the target type allows it, and is a type error otherwise.
 */
public class CastExpressionCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo notEmpty = methodInfo.newLabel("castNotEmpty");
        LabelInfo end = methodInfo.newLabel("endCast");

        compiler.compileToItem(cast.getBaseExpression());
        ga.dup();
        ga.ifNonNull(notEmpty.label());
        if (!cast.allowsEmpty()) {
            compiler.generateDynamicError("Cast does not allow an empty sequence as input", "XPTY0004",
                    expression.getLocation(), true);
        }
        ga.goTo(end);
        methodInfo.placeLabel(notEmpty);
        ga.checkClass(AtomicValue.class);
        int valueVar = methodInfo.allocateLocal(AtomicValue.class);
        ga.storeLocal(valueVar);
        Converter converter = cast.getConverter();
        if (converter != null) {
            allocateStatic(compiler, converter);
            ga.checkClass(Converter.class);
        } else {
            // converter = context.getConfiguration().getConversionRules().getConverter(value.getItemType(), target)
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getConfiguration");
            ga.invokeInstanceMethod(net.sf.saxon.Configuration.class, "getConversionRules");
            ga.loadLocal(valueVar);
            ga.invokeInstanceMethod(AtomicValue.class, "getItemType");
            allocateStatic(compiler, cast.getTargetType());
            ga.checkClass(AtomicType.class);
            ga.invokeInstanceMethod(net.sf.saxon.lib.ConversionRules.class, "getConverter", AtomicType.class, AtomicType.class);
            // No converter means the value's type cannot be cast to the target type
            LabelInfo castAllowed = methodInfo.newLabel("castAllowed");
            ga.dup();
            ga.ifNonNull(castAllowed.label());
            compiler.generateDynamicError("The supplied value cannot be cast to " + cast.getTargetType().getDisplayName(),
                    "XPTY0004", expression.getLocation(), true);
            methodInfo.placeLabel(castAllowed);
        }
        ga.loadLocal(valueVar);
        methodInfo.releaseLocal(valueVar);
        ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
        ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
        methodInfo.placeLabel(end);
    }
}
